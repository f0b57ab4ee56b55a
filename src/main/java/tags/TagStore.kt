package tags

import work.WorkSpec

object TagStore {
    /** Adds [tag] to the spec's tags; a null spec is ignored. */
    fun addTag(spec: WorkSpec?, tag: String) {
        spec?.tags?.add(tag)
    }
}
