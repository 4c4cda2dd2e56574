// Stand-in for vn.sdk.lib's ResultListener: the answer of MD.getDI.
package vn.sdk.lib;

public interface ResultListener {
    void onSuccess(Object response);

    void onFail(String error);
}
