// Stand-in for the uni-app runtime's callback into JavaScript (the host is not rebuilt).
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {

    void invoke(Object data);
}
