package bj.aiwibi.livreur

/** Pas de content type. */
private object SvDeliveryNoContentType : (SvDelivery) -> Nothing? {
    /**
     * Returns null for every item, so all items share one content type.
     */
    override fun invoke(item: SvDelivery) = null
}
