package welvara.kids.v4

/** Marks the main screens of the 4.x surface. */
interface V4Screen
