/*
 * A checked exception that pairs a numeric code with a message, both kept as public fields.
 */
package app.sdk.error;

public class ApiException extends Exception {
    public final int code;
    public final String message;

    public ApiException(int code, String message) {
        super(message);
        this.code = code;
        this.message = message;
    }
}
