package com.valnetix.app.ui

import android.util.Log
import androidx.compose.runtime.MutableState
import com.valnetix.app.SearchWorkApiService
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

suspend fun fetchSearchSuggestions(
    service: SearchWorkApiService,
    newText: String,
    isLoading: MutableState<Boolean>,
    suggestions: MutableState<List<String>>
) {
    try {
        isLoading.value = true

        // Debounce typing before querying the service
        delay(300)

        val results = service.searchWork(newText)

        // Match ignoring spaces and case
        val cleanedQuery = newText.replace(" ", "").lowercase()
        // An empty query keeps every result, and "new y" matches "New York" since both sides drop
        // spaces and case.
        val filteredResults = results.filter { title ->
            title.replace(" ", "").lowercase().contains(cleanedQuery)
        }.sortedBy { it }
        suggestions.value = filteredResults
    } catch (ex: CancellationException) {
        // A newer search replaced this one; it leaves the suggestions to that search.
        throw ex
    } catch (ex: Exception) {
        suggestions.value = emptyList()
        Log.e("SearchBox", "Error fetching suggestions: ${ex.message}", ex)
    } finally {
        // Runs after success, failure or cancellation, so loading never stays true.
        isLoading.value = false
    }
}
