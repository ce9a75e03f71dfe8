package net.wellavik.launcher.presentation.community.creatediscussion.model

/**
 * The kinds of discussion a page offers to create (its JSON), under [title].
 */
data class DiscussionTypeSelector(val title: String?, val types: List<DiscussionType>?) {

    /** One kind: its [title], the page that creates it and the screen name tracked. */
    data class DiscussionType(val title: String?, val url: String, val screenName: String?)
}
