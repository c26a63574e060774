/*
 * A package-private subclass of AbstractHttpDelegate that adds no members and only inherits its
 * behavior.
 */
package com.hn.pay.wxpay.utils;

class DefaultHttpKit extends AbstractHttpDelegate {

}
