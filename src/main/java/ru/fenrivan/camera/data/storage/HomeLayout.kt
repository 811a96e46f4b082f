package ru.fenrivan.camera.data.storage

/** Режим отображения на главном экране. */
enum class HomeLayout { GRID, LIST, LARGE }
