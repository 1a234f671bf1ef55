package com.example.floatingqa.data

/** 缓存的最小投影：仅 id + 归一化题干，供 [AiAnswerDao.getAllNorm] 使用。 */
data class AiCacheNorm(
    val id: Long,
    val questionNorm: String
)
