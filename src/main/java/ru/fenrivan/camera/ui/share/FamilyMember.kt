package ru.fenrivan.camera.ui.share

/**
 * Доступ к камерам.
 * cameras — список id камер с доступом.
 */
data class FamilyMember(
    val id: String,
    val name: String,
    val email: String,
    val avatar: String?,
    val role: MemberRole,
    val cameras: List<String>,
)
