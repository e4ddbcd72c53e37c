/*
 * Immutable address value built through a nested builder. Callers set parts with chainable with*
 * setters, then call build(). build() joins country, province, city, district, street and street
 * number into a full address string, and the private constructor copies every builder field. Town
 * and landmark are stored but never appear in the full address.
 */
package com.baidu.location;

import com.baidu.location.b.b;

public final class Address implements b {

	/**
	 * 国家.
	 */
	public final String country;

	/**
	 * 城市级别的定位结果地址.
	 */
	public final String city;

	/**
	 * 城镇，乡级别.
	 */
	public final String town;

	/**
	 * 省.
	 */
	public final String province;

	/**
	 * 完整地址描述.
	 */
	public final String fullAddress;

	/**
	 * 区县级别定位结果地址.
	 */
	public final String district;

	/**
	 * 兴趣点.
	 */
	public final String landmark;

	/**
	 * 门牌号.
	 */
	public final String streetNumber;

	/**
	 * 街道.
	 */
	public final String street;

	/**
	 * Every part starts as null, and each setter returns this builder so calls can chain; a null
	 * part is simply skipped when the full address is joined.
	 */
	public static class Builder {
		private String country = null;
		private String town = null;
		private String province = null;
		private String city = null;
		private String landmark = null;
		private String district = null;
		private String street = null;
		private String streetNumber = null;
		private String fullAddress = null;

		public Builder withCity(String city) {
			this.city = city;
			return this;
		}

		/**
		 * Parts are appended with no separators, and fullAddress is assigned only when at least
		 * one part was appended, so a fresh builder with nothing set yields a null fullAddress.
		 */
		public Address build() {
			StringBuffer sb = new StringBuffer();
			if (country != null) {
				sb.append(country);
			}
			if (province != null) {
				sb.append(province);
			}
			// 直辖市的省与市名称相同，不重复拼接城市
			if (province != null && city != null
					&& !(province.contains("北京") && city.contains("北京"))
					&& !(province.contains("上海") && city.contains("上海"))
					&& !(province.contains("天津") && city.contains("天津"))
					&& !(province.contains("重庆") && city.contains("重庆"))) {
				// City is added only when province is also set; for example province 北京市, city 北京市
				// and district 海淀区 give 北京市海淀区, not 北京市北京市海淀区.
				sb.append(city);
			}
			if (district != null) {
				sb.append(district);
			}
			if (street != null) {
				sb.append(street);
			}
			if (streetNumber != null) {
				sb.append(streetNumber);
			}
			if (sb.length() > 0) {
				fullAddress = sb.toString();
			}

			return new Address(this);
		}

		public Builder withLandmark(String landmark) {
			this.landmark = landmark;
			return this;
		}

		public Builder withCountry(String country) {
			this.country = country;
			return this;
		}

		public Builder withTown(String town) {
			this.town = town;
			return this;
		}

		public Builder withDistrict(String district) {
			this.district = district;
			return this;
		}

		public Builder withProvince(String province) {
			this.province = province;
			return this;
		}

		public Builder withStreet(String street) {
			this.street = street;
			return this;
		}

		public Builder withStreetNumber(String streetNumber) {
			this.streetNumber = streetNumber;
			return this;
		}
	}

	/**
	 * Private, so build() is the only way to create an instance, and all fields are final.
	 */
	private Address(Builder builder) {
		this.country = builder.country;
		this.town = builder.town;
		this.province = builder.province;
		this.city = builder.city;
		this.landmark = builder.landmark;
		this.district = builder.district;
		this.street = builder.street;
		this.streetNumber = builder.streetNumber;
		this.fullAddress = builder.fullAddress;
	}

}
