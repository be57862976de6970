/*
 * Exception whose message reports an OCR problem, such as no content being found.
 */
package error

class OcrException(message: String?) :Exception(message){
}
