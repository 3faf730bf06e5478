/* Stand-in for the LINE SDK, a sign-in service that is not served here. */
package com.linecorp.linesdk;

/** A call's answer: its data, or none when there is no login to answer from. */
public class LineApiResponse<R> {
    private final R responseData;

    public LineApiResponse(R responseData) {
        this.responseData = responseData;
    }

    public boolean isSuccess() {
        return responseData != null;
    }

    public R getResponseData() {
        return responseData;
    }
}
