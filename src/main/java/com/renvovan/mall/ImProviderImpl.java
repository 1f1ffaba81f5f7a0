/*
 * Implements ImProvider and keeps the root URL passed to its constructor in a final field.
 */
package com.renvovan.mall;

/**
 * ImProvider的实现，面向给定根地址（AppConfig.rainbowServerRootUrl）的服务端。
 */
public class ImProviderImpl implements ImProvider {
    private final String rootUrl;

    public ImProviderImpl(String rootUrl) {
        this.rootUrl = rootUrl;
    }
}
