/*
 * Models a shelter whose info text may start with a bracketed institution tag.
 * formatInfoWithInstitution writes that tag, extractInstitution reads it back as the default
 * institution, and stripInstitutionPrefix and cleanInfo remove it. All of them use one rule for
 * what counts as a tag.
 */
package de.jalvovan.notfallinfo.model

data class EmergencyShelter(
    val id: Long,
    val name: String,
    val address: String,
    val info: String, // may start with an institution prefix (e.g. "[Krankenhaus] ...")
    val capacity: String,
    val latitude: Double,
    val longitude: Double,
    val timestamp: String,
    val signature: String = "",
    val institution: String = extractInstitution(info)
) {
    companion object {
        const val DEFAULT_INSTITUTION = "🏛️ Katastrophenschutz OBK"

        fun formatInfoWithInstitution(rawInfo: String, institution: String): String {
            val trimmedInfo = rawInfo.trim()
            val target = institution.trim().ifEmpty { DEFAULT_INSTITUTION }

            // If the text is already tagged with the same institution, it is returned unchanged,
            // so repeated calls do not stack tags.
            if (trimmedInfo.startsWith("[$target]")) {
                return trimmedInfo
            }

            val cleaned = stripInstitutionPrefix(trimmedInfo)
            val prefix = "[$target] "
            // Example: ("[Feuerwehr] Halle offen", "Krankenhaus") gives "[Krankenhaus] Halle
            // offen"; the trim drops the trailing space when cleaned is empty.
            return "$prefix$cleaned".trim()
        }

        fun extractInstitution(rawInfo: String, fallback: String = DEFAULT_INSTITUTION): String {
            val trimmedInfo = rawInfo.trim()
            if (trimmedInfo.startsWith("[")) {
                val endIndex = trimmedInfo.indexOf(']')
                // A tag needs ']' at index 2 to 80, so "[]" or a far-off ']' means there is no
                // tag.
                if (endIndex in 2..80) {
                    return trimmedInfo.substring(1, endIndex).trim()
                }
            }
            return fallback.ifEmpty { DEFAULT_INSTITUTION }
        }

        fun stripInstitutionPrefix(rawInfo: String): String {
            val trimmedInfo = rawInfo.trim()
            if (trimmedInfo.startsWith("[")) {
                val endIndex = trimmedInfo.indexOf(']')
                if (endIndex in 2..80) {
                    return trimmedInfo.substring(endIndex + 1).trimStart('\n', '\r', ' ')
                }
            }
            return trimmedInfo
        }
    }

    val cleanInfo: String
        get() = stripInstitutionPrefix(info)
}
