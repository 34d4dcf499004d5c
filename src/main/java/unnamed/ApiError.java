/*
 * Exception for API errors; the optional message goes to AppException.
 */
package unnamed;

public class ApiError extends AppException {
   public ApiError() {}
   public ApiError(String message) {
      super(message);
   }
}
