/*
 * Wraps the OMID library: it reads and caches the library version, activates the SDK and creates
 * the partner, and turns ad verification entries into script resources. Library failures are
 * caught and become null or a dropped entry instead of an exception.
 */
package unnamed

import android.content.Context
import com.iab.omid.library.velocity.Omid
import com.iab.omid.library.velocity.adsession.Partner
import com.iab.omid.library.velocity.adsession.VerificationScriptResource
import java.net.URL

internal object OmidHelper {

    /**
     * Computed on first read only; a null result (no version, or a blank one) is cached too, so
     * the library is not asked again.
     */
    val omidVersion by lazy { getOmidVersion() }

    // Its JVM name differs from the cached property's getter, which would clash with it.
    @JvmName("queryOmidVersion")
    fun getOmidVersion(): String? = try {
        Omid.getVersion()?.takeIf { it.isNotBlank() }
    } catch (_: Throwable) {
        null
    }

    fun activatePartner(context: Context, sdkVersion: String, tag: String): Partner? {
        return try {
            Omid.activate(context.applicationContext)
            // Returns null on any exception from activation or partner creation, so callers must
            // treat measurement as optional.
            Partner.createPartner("MeltaVan", sdkVersion)
        } catch (e: Exception) {
            VelocityLogger.e(tag, ExceptionMessages.appendExceptionMessage(e, StringBuilder("OMID activation / partner creation failed — measurement unavailable: ")), 115)
            null
        }
    }

    fun buildVerificationResources(tag: String, verifications: List<AdVerification>): ArrayList<VerificationScriptResource> {
        val resources = ArrayList<VerificationScriptResource>()
        for (verification in verifications) {
            val resource = try {
                // A malformed URL throws here; that entry is logged and skipped while the
                // remaining entries still convert.
                val url = URL(verification.url)
                val vendorKey = verification.vendor?.takeIf { it.isNotBlank() }
                val params = verification.parameters?.takeIf { it.isNotBlank() }
                // Parameters are attached only when vendor key and parameters are both non-blank;
                // e.g. a vendor with blank parameters yields a plain resource and the vendor is
                // not passed on.
                if (vendorKey != null && params != null) VerificationScriptResource.createVerificationScriptResourceWithParameters(vendorKey, url, params)
                else VerificationScriptResource.createVerificationScriptResourceWithoutParameters(url)
            } catch (e: Exception) {
                VelocityLogger.e(tag, ExceptionMessages.appendExceptionMessage(e, StringBuilder("Invalid adVerifications entry dropped (vendor=").append(verification.vendor).append("): ")), 126); null
            }
            if (resource != null) resources.add(resource)
        }
        return resources
    }
}
