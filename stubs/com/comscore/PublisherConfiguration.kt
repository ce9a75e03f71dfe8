package com.comscore

/**
 * Stand-in for comScore's publisher configuration: comScore's SDK loads a native Android library,
 * which can't run here.
 */
class PublisherConfiguration private constructor() {

    class Builder {
        fun publisherId(publisherId: String?): Builder = this

        fun build(): PublisherConfiguration = PublisherConfiguration()
    }
}
