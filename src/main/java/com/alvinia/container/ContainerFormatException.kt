package com.alvinia.container

/** Thrown when container bytes are structurally invalid. */
class ContainerFormatException(message: String) : Exception(message)
