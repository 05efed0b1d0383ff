package mob.exchange.tech.conn.data.network.rest.dto.kyc

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class KycFieldError(val errors: HashMap<String, List<String>> = hashMapOf()) {
    companion object {
        private val gson = Gson()

        fun getInstance(errorString: String): KycFieldError {
            return KycFieldError(getErrorsMap(errorString))
        }

        /** Parses the error JSON; falls back to an empty map when it can't be read. */
        private fun getErrorsMap(errorString: String): HashMap<String, List<String>> {
            // The anonymous TypeToken subclass keeps the generic map type at runtime, which Gson
            // needs to build typed lists.
            val token = object : TypeToken<HashMap<String, List<String>>>() {}.type
            return try {
                gson.fromJson(errorString, token)
            } catch (e: Exception) {
                // Malformed JSON gives an empty map, so callers see no field errors rather than an
                // exception.
                hashMapOf()
            }
        }
    }
}
