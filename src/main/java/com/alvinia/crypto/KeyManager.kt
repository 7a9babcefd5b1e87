package com.alvinia.crypto

import android.content.Context

/**
 * Device-side key holder built by AppContainer and handed to the vault screens. Nothing calls a member of it
 * yet: every key in use is derived from the user's password by [CryptoEngine].
 */
class KeyManager(context: Context)
