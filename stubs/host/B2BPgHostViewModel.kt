// Stand-in for the payment SDK's checkout host (host.B2BPgHostViewModel): it only carries results.
// handleResult hands the payload to the callback; errors land in a real MutableLiveData.
package host

import androidx.lifecycle.MutableLiveData
import app.cardvalidation.ViewModelHost
import result.ErrorMessage
import result.ValidationResult

class B2BPgHostViewModel(val payload: Payload, val callback: (String) -> Unit) : ViewModelHost {
    class Payload(val element: String)

    class B2BPgBaseViewModel {
        val errorLiveData = MutableLiveData<ValidationResult>()
        fun handleResult(element: String, callback: (String) -> Unit) = callback(element)
    }

    class ViewModelHolder(val b2BPgBaseViewModel: B2BPgBaseViewModel = B2BPgBaseViewModel())

    val viewModelHolder = ViewModelHolder()

    override fun onCardValidated() = viewModelHolder.b2BPgBaseViewModel.handleResult(payload.element, callback)

    override fun onCardValidationError(message: String?) =
        viewModelHolder.b2BPgBaseViewModel.errorLiveData.postValue(ValidationResult(ErrorMessage(message.orEmpty())))
}
