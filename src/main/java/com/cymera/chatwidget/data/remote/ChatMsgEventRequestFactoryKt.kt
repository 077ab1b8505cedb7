package com.cymera.chatwidget.data.remote
