package error

/**
 * The message is user-facing text, such as the no-content notice.
 */
class OcrException(s: String?) :Exception(s){
}
