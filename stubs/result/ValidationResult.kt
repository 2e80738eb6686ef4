// Stand-in for the payment SDK's result types (result.ErrorMessage, result.ValidationResult).
package result

data class ErrorMessage(val message: String)

data class ValidationResult(val error: ErrorMessage)
