package com.zalrebex.zangi.core.FileWorker

enum class RequestType {
    RT_NONE, RT_STREAMING
}
