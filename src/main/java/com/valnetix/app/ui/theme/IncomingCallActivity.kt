package com.valnetix.app.ui.theme

// Chat API service, created on first use.
private val chatService: ChatApiService by lazy { ApiClient.getClientForChat().create(ChatApiService::class.java) }
