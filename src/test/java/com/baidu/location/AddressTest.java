/*
 * Checks that Address.Builder joins the country, province, city, district, street and street
 * number into fullAddress, keeps town apart, skips a city that equals the province, and leaves
 * fullAddress null when nothing is set.
 */
package com.baidu.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class AddressTest {

    @Test
    public void buildJoinsThePartsIntoFullAddress() {
        Address address = new Address.Builder().withCountry("中国").withProvince("广东省").withCity("深圳市")
                .withDistrict("南山区").withStreet("科技路").withStreetNumber("1号").withTown("粤海街道")
                .withLandmark("大厦").build();
        // Town and landmark are set, but neither appears in the joined string.
        assertEquals("中国广东省深圳市南山区科技路1号", address.fullAddress);
        assertEquals("粤海街道", address.town);

        // 直辖市: the city that repeats the province is left out.
        assertEquals("北京市海淀区", new Address.Builder().withProvince("北京市").withCity("北京市")
                .withDistrict("海淀区").build().fullAddress);

        assertNull(new Address.Builder().build().fullAddress);
    }
}
