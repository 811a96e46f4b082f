/*
 * Pairs each of three access roles with a Russian text label.
 */
package ru.fenrivan.camera.ui.share

enum class MemberRole(val label: String) {
    VIEW_ONLY("Только просмотр"),
    VIEW_LISTEN("Просмотр и звук"),
    FULL_ACCESS("Полный доступ"),
}
