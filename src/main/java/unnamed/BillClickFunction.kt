package unnamed

import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to BannerSurfaceContent.billClick
class BillClickFunction(content: Any?) :
    FunctionReferenceImpl(0, content, BannerSurfaceContent::class.java, "billClick", "billClick()V", 0),
    Function0<Unit> {

    /**
     * Casts the bound receiver, so it must be a BannerSurfaceContent.
     */
    override fun invoke() {
        (receiver as BannerSurfaceContent).billClick()
    }
}
