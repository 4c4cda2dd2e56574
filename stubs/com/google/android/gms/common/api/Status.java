// Stand-in for Play services' Status: a finished call (the stand-ins only make successful ones).
package com.google.android.gms.common.api;

public final class Status implements Result {
}
