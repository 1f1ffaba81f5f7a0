/*
 * Declares an interface with no methods and a nested Holder that returns an instance of it.
 */
package com.renvovan.mall;

/**
 * IM服务端（rainbowchat_server）接口的统一入口。
 */
public interface ImProvider {

    /** 持有ImProvider的对象（IMClientManager）。 */
    interface Holder {
        ImProvider getImProvider();
    }
}
