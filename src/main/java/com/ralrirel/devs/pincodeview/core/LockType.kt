package com.ralrirel.devs.pincodeview.core

/**
 * Класс, содержащий тип события, которое происходит на экране
 */
enum class LockType {
    /**
     * The two screen events; a when over both needs no else branch.
     */
    UNLOCK,
    ENTER_PIN
}
