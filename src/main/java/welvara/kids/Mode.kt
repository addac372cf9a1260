package welvara.kids

/** The game of ArithmeticGameActivity, passed by name in its EXTRA_MODE. */
enum class Mode { ADD, SUB, MUL }
