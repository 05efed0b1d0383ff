/*
 * Reads the ISO country list from the app asset iso_countries.txt, parses it as JSON into
 * IsoCountry objects with Gson, and caches it in memory. getIsoCountries runs the read on the IO
 * dispatcher only while the cache is empty. A failed read returns an empty list, so the cache
 * stays empty and the next call tries again. Callers get the cached list itself, sorted by codeV2.
 */
package mob.exchange.tech.conn.data.repository.kyc.iso_country

import android.content.Context

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import mob.exchange.tech.conn.domain.models.kyc.IsoCountry

class KycIsoCountryRepository(private val context: Context) : IKycIsoCountryRepository {

    /**
     * Cache shared by every call on this instance; it is filled once and never cleared.
     */
    private val isoList = ArrayList<IsoCountry>()


    override suspend fun getIsoCountries(): List<IsoCountry> {
        // An empty cache means either nothing has been loaded yet or an earlier read failed, so
        // both cases trigger a fresh read.
        if (isoList.isEmpty()) {
            val isoObtained = withContext(Dispatchers.IO) { readIsoCountries() }
            isoList.addAll(isoObtained)

        }
        return isoList
    }

    private fun readIsoCountries(): List<IsoCountry> {
        var bufferedReader: BufferedReader? = null
        try {
            val inputStream: InputStream = context.getResources().getAssets().open("iso_countries.txt")

            bufferedReader = BufferedReader(InputStreamReader(inputStream))
            val jsonString: String = bufferedReader.readText()

            val isoList: ArrayList<IsoCountry> = Gson().fromJson(
                jsonString, object : TypeToken<ArrayList<IsoCountry>>() {
                }.type
            )
            // Sorting is by plain string order of codeV2, so "AD" comes before "AE".
            return isoList.sortedBy { it.codeV2 }
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            try {
                // Closing the BufferedReader also closes the asset stream under it; if open threw,
                // the reader is still null and nothing was opened.
                if (null != bufferedReader) bufferedReader.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // Reached only after an IOException; a JSON parse error is not caught here and propagates
        // to the caller.
        return emptyList()
    }

}
