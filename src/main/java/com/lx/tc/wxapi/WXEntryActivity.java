/*
 * Entry Activity that uses DCloud's WeChat callback handling unchanged.
 */
package com.lx.tc.wxapi;

import io.dcloud.feature.oauth.weixin.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity {

}
