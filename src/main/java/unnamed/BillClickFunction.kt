package unnamed

import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to BannerSurfaceContent.onLoadComplete, the banner's click billing
class BillClickFunction(content: Any?) :
    FunctionReferenceImpl(0, content, BannerSurfaceContent::class.java, "onLoadComplete", "onLoadComplete()V", 0),
    Function0<Any?> {

    /**
     * Casts the bound receiver, so it must be a BannerSurfaceContent.
     */
    override fun invoke(): Any? {
        return (receiver as BannerSurfaceContent).onLoadComplete()
    }
}
