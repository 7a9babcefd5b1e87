/*
 * Exception thrown by ProtectionService.protect when the input is rejected or verification fails.
 */
package com.alvinia.domain

class ProtectionException(message: String) : Exception(message)
