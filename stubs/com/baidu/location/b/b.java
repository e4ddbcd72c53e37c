// Stand-in for the Baidu location SDK's obfuscated type that Address implements.
package com.baidu.location.b;

public interface b {
}
