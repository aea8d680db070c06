package unnamed

import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to BannerSurfaceContent.billClick, the banner's click billing
class BillClickFunction(content: Any?) :
    FunctionReferenceImpl(0, content, BannerSurfaceContent::class.java, "billClick", "billClick()V", 0),
    Function0<Any?> {

    /**
     * Casts the bound receiver, so it must be a BannerSurfaceContent.
     */
    override fun invoke(): Any? {
        return (receiver as BannerSurfaceContent).billClick()
    }
}
