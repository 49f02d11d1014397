/*
 * Persists the GDPR consent flag under one key; reads return false until a value is stored.
 */
package com.raltatia

class GdprConsentStore(
    private val keyValueRepository: KeyValueRepository
) : ConsentStore {

    override fun isGdprConsentGiven(): Boolean {
        return keyValueRepository.getBoolean("gdpr_consent_given", false)
    }

    override fun setGdprConsentGiven(given: Boolean) {
        keyValueRepository.putBoolean("gdpr_consent_given", given)
    }

}
