package com.comscore

/**
 * Stand-in for comScore's publisher configuration: comScore's SDK loads a native Android library,
 * which can't run here.
 */
class PublisherConfiguration private constructor(val publisherId: String?) {

    class Builder {
        private var publisherId: String? = null

        fun publisherId(publisherId: String?): Builder = apply { this.publisherId = publisherId }

        fun build(): PublisherConfiguration = PublisherConfiguration(publisherId)
    }
}
