package ddns.provider

/**
 * The dynamic DNS providers; NONE is a placeholder for no provider and is never offered.
 */
enum class DdnsProviderType {
    NONE,
    GOOGLE_DOMAINS;

    /**
     * Every value except NONE counts as available, so each new provider is offered.
     */
    fun isAvailable(): Boolean = this != NONE
}
