/*
 * Filters and checks device rename text one code point at a time, so a surrogate pair counts as
 * one character. Both functions share one rule: letters, digits, marks and space separators pass.
 */
package com.velsano.toothbrush.ui.device

fun String.normalizeDeviceRenameInput(maxLength: Int): String {
  val normalized = StringBuilder()
  var characterCount = 0
  var offset = 0

  // maxLength counts kept code points, not chars, and dropped ones don't count; e.g. "a😀b" with
  // maxLength 2 skips the emoji and gives "ab".
  while (offset < length && characterCount < maxLength) {
    val codePoint = codePointAt(offset)
    if (isDeviceRenameAllowed(codePoint)) {
      normalized.appendCodePoint(codePoint)
      characterCount++
    }
    offset += Character.charCount(codePoint)
  }

  return normalized.toString()
}

fun String.isValidDeviceRename(): Boolean {
  // Empty or whitespace-only names fail before the per-code-point check.
  if (isBlank()) {
    return false
  }

  var offset = 0
  while (offset < length) {
    val codePoint = codePointAt(offset)
    if (!isDeviceRenameAllowed(codePoint)) {
      return false
    }
    offset += Character.charCount(codePoint)
  }

  return true
}

private fun isDeviceRenameAllowed(codePoint: Int): Boolean =
  when (codePoint) {
    // The two variation selectors are non-spacing marks, so without this branch AllowedMarkTypes
    // would let them through.
    ZeroWidthJoiner,
    TextVariationSelector,
    EmojiVariationSelector,
    -> {
      false
    }

    else -> {
      Character.isLetterOrDigit(codePoint) ||
        Character.getType(codePoint).let { it in AllowedMarkTypes } ||
        Character.getType(codePoint) == Character.SPACE_SEPARATOR.toInt()
    }
  }

private val AllowedMarkTypes =
  setOf(Character.NON_SPACING_MARK.toInt(), Character.COMBINING_SPACING_MARK.toInt())

private const val ZeroWidthJoiner = 0x200D

private const val TextVariationSelector = 0xFE0E

private const val EmojiVariationSelector = 0xFE0F
