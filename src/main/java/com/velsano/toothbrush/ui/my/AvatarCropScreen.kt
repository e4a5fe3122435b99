/*
 * Shows a full-screen avatar cropper in which the user pinches and drags a bitmap under a fixed
 * circular mask, and confirming returns a round bitmap, 512 pixels square by default. Gestures
 * update an AvatarCropTransform state holding scale and pan, clampAvatarCropOffset bounds the pan,
 * and a graphicsLayer applies the transform on screen. On confirm, createCroppedAvatarBitmap
 * rebuilds the same geometry on an Android Canvas through avatarCropDestinationRect. The on-screen
 * cover fit, the centring and the offset convention must therefore stay identical in both paths.
 */
package com.velsano.toothbrush.ui.my

import android.graphics.Bitmap
import android.graphics.Canvas as AndroidCanvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velsano.toothbrush.i18n.localized
import kotlin.math.max

@Composable
fun AvatarCropScreen(
    sourceBitmap: Bitmap,
    onBack: () -> Unit,
    onConfirm: (Bitmap) -> Unit,
    modifier: Modifier = Modifier,
) {
    // All three states are keyed on sourceBitmap, so a new bitmap resets zoom, pan and the
    // measured sizes.
    var cropTransform by remember(sourceBitmap) { mutableStateOf(AvatarCropTransform()) }
    // The size and diameter start at zero and are set in onSizeChanged, and the confirm handler
    // reads zero as not yet measured.
    var imageAreaSize by remember(sourceBitmap) { mutableStateOf(IntSize.Zero) }
    var cropDiameterPx by remember(sourceBitmap) { mutableFloatStateOf(0f) }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color(0xFF0A0A0A))
            .testTag("avatarCropScreen")
    ) {
        // Confirm uses the measured square side and diameter, and it does nothing until both are
        // positive.
        AvatarCropTopBar(
            onBack = onBack,
            onConfirm = {
                val displaySize = minOf(imageAreaSize.width, imageAreaSize.height).toFloat()
                if (displaySize > 0f && cropDiameterPx > 0f) {
                    onConfirm(
                        createCroppedAvatarBitmap(
                            sourceBitmap = sourceBitmap,
                            transform = cropTransform,
                            displaySizePx = displaySize,
                            cropDiameterPx = cropDiameterPx,
                        )
                    )
                }
            },
            modifier = Modifier.align(Alignment.TopCenter),
        )

        // The 118 dp top padding equals the top bar's height, so the image area starts below the
        // bar.
        BoxWithConstraints(modifier = Modifier
            .fillMaxSize()
            .padding(top = 118.dp)) {
            val density = LocalDensity.current
            // The image area is a square of at most 366 dp that leaves 5 dp on each side of
            // narrower screens, and the circle is 10 dp smaller; on a 360 dp screen that gives a
            // 350 dp area and a 340 dp circle.
            val imageAreaSizeDp = minOf(maxWidth - 10.dp, 366.dp)
            val cropDiameterDp = imageAreaSizeDp - 10.dp
            // These computed pixel values feed only the gesture clamp, while confirm uses the
            // values measured in onSizeChanged.
            val imageAreaSizePx = with(density) { imageAreaSizeDp.toPx() }
            val cropDiameter = with(density) { cropDiameterDp.toPx() }

            Box(
                modifier = Modifier
                    .align(Alignment.Center)
                    .offset(y = (-16).dp)
                    .size(imageAreaSizeDp)
                    .clipToBounds()
                    .onSizeChanged { size ->
                        imageAreaSize = size
                        // The diameter is recomputed from the size actually laid out, so the
                        // export matches the drawn circle.
                        cropDiameterPx = minOf(size.width, size.height).toFloat() - with(density) { 10.dp.toPx() }
                    }
                    .pointerInput(sourceBitmap, imageAreaSizePx, cropDiameter) {
                        detectTransformGestures { _, pan, zoom, _ ->
                            val nextScale = (cropTransform.scale * zoom).coerceIn(1f, 4f)
                            val nextOffsetX = cropTransform.offsetX + pan.x
                            val nextOffsetY = cropTransform.offsetY + pan.y
                            // The offset is clamped against the new scale, so zooming out pulls an
                            // existing pan back inside the smaller bounds.
                            val nextOffset = clampAvatarCropOffset(
                                offset = Offset(nextOffsetX, nextOffsetY),
                                sourceBitmap = sourceBitmap,
                                scale = nextScale,
                                displaySizePx = imageAreaSizePx,
                                cropDiameterPx = cropDiameter,
                            )
                            cropTransform = AvatarCropTransform(
                                scale = nextScale,
                                offsetX = nextOffset.x,
                                offsetY = nextOffset.y,
                            )
                        }
                    }
                    .testTag("avatarCropImageArea")
            ) {
                // ContentScale.Crop applies the same cover fit as baseScale in the helpers, and
                // graphicsLayer then scales about the layer's centre and translates, which
                // avatarCropDestinationRect reproduces for export.
                Image(
                    bitmap = sourceBitmap.asImageBitmap(),
                    contentDescription = localized("待裁剪头像"),
                    modifier = Modifier
                        .fillMaxSize()
                        .graphicsLayer {
                            scaleX = cropTransform.scale
                            scaleY = cropTransform.scale
                            translationX = cropTransform.offsetX
                            translationY = cropTransform.offsetY
                        },
                    contentScale = ContentScale.Crop,
                    filterQuality = FilterQuality.High,
                )
                // The overlay is drawn after the image so it covers it.
                AvatarCropOverlay(
                    cropDiameterPx = cropDiameter,
                )
            }
        }
    }
}

@Composable
private fun AvatarCropTopBar(
    onBack: () -> Unit,
    onConfirm: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(118.dp)
            .background(Color(0xFFF0F0F0))
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(start = 18.dp, top = 12.dp, end = 19.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CropCircleAction(
                onClick = onBack,
                contentDescription = localized("返回"),
                testTag = "avatarCropBack",
                content = { AvatarCropBackIcon() },
            )
            // weight(1f) takes the space between the two 48 dp buttons, which centres the title.
            Text(
                text = localized("裁剪"),
                modifier = Modifier.weight(1f),
                color = Color.Black,
                fontSize = 24.sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
            )
            CropCircleAction(
                onClick = onConfirm,
                contentDescription = localized("确认裁剪"),
                testTag = "avatarCropConfirm",
                content = { AvatarCropCheckIcon() },
            )
        }
    }
}

@Composable
private fun CropCircleAction(
    onClick: () -> Unit,
    contentDescription: String,
    testTag: String,
    content: @Composable () -> Unit,
) {
    Box(
        modifier = Modifier
            .size(48.dp)
            .clip(CircleShape)
            .background(Color.White)
            .clickable(onClick = onClick)
            .semantics { this.contentDescription = contentDescription }
            .testTag(testTag),
        contentAlignment = Alignment.Center,
    ) {
        content()
    }
}

@Composable
private fun AvatarCropOverlay(
    cropDiameterPx: Float,
) {
    // Offscreen compositing makes the Clear blend erase only this layer's dimming, so the image
    // shows through the hole instead of being cleared.
    Canvas(
        modifier = Modifier
            .fillMaxSize()
            .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
    ) {
        val cropRadius = cropDiameterPx / 2f
        drawRect(color = Color(0xFF0A0A0A).copy(alpha = 0.46f))
        // Clear the dimmed layer inside the crop circle
        drawCircle(
            color = Color.Transparent,
            radius = cropRadius,
            center = center,
            blendMode = BlendMode.Clear,
        )
        // The white 2 dp ring marks the crop edge around the cleared hole.
        drawCircle(
            color = Color.White,
            radius = cropRadius,
            center = center,
            style = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round),
        )
    }
}

fun createCroppedAvatarBitmap(
    sourceBitmap: Bitmap,
    transform: AvatarCropTransform,
    displaySizePx: Float,
    cropDiameterPx: Float,
    outputSizePx: Int = 512,
): Bitmap {
    // ARGB_8888 keeps an alpha channel, so the pixels the clip excludes stay transparent.
    val output = Bitmap.createBitmap(outputSizePx, outputSizePx, Bitmap.Config.ARGB_8888)
    val androidCanvas = AndroidCanvas(output)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG)

    // The oval inscribed in the output square limits drawing to a circle.
    val clipPath = Path().apply {
        addOval(
            RectF(0f, 0f, outputSizePx.toFloat(), outputSizePx.toFloat()),
            Path.Direction.CW,
        )
    }
    androidCanvas.clipPath(clipPath)
    // Scaling and then translating maps display pixels to output pixels, with the translation
    // given in display units. With a display of 1000 and a crop of 970, the origin is 15 and the
    // factor is 512/970≈0.528. Display point (15,15) then lands at (0,0), and (985,985) lands at
    // (512,512).
    androidCanvas.scale(
        outputSizePx / cropDiameterPx,
        outputSizePx / cropDiameterPx,
    )
    val cropOrigin = (displaySizePx - cropDiameterPx) / 2f
    androidCanvas.translate(-cropOrigin, -cropOrigin)

    // The destination rectangle is in display pixels, the same space the on-screen image is drawn
    // in.
    val destination = avatarCropDestinationRect(
        sourceBitmap = sourceBitmap,
        transform = transform,
        displaySizePx = displaySizePx,
    )
    // A null source rectangle draws the whole bitmap stretched into the destination.
    androidCanvas.drawBitmap(
        sourceBitmap,
        null,
        destination,
        paint,
    )
    return output
}

/**
 * Limits pan so the crop circle's bounding square stays inside the drawn image, using the same
 * cover-fit baseScale as the screen. Example: a 2000×1000 bitmap on a 1000 display gives baseScale
 * max(0.5,1)=1, and at scale 1 with crop 970 the limits are x ±515 and y ±15. When a drawn side is
 * no larger than the crop, that axis is pinned to zero.
 */
private fun clampAvatarCropOffset(
    offset: Offset,
    sourceBitmap: Bitmap,
    scale: Float,
    displaySizePx: Float,
    cropDiameterPx: Float,
): Offset {
    val baseScale = maxOf(displaySizePx / sourceBitmap.width, displaySizePx / sourceBitmap.height)
    val drawWidth = sourceBitmap.width * baseScale * scale
    val drawHeight = sourceBitmap.height * baseScale * scale
    val maxOffsetX = max(0f, (drawWidth - cropDiameterPx) / 2f)
    val maxOffsetY = max(0f, (drawHeight - cropDiameterPx) / 2f)
    return Offset(
        x = offset.x.coerceIn(-maxOffsetX, maxOffsetX),
        y = offset.y.coerceIn(-maxOffsetY, maxOffsetY),
    )
}

/**
 * Gives where the whole bitmap lands in display pixels: it is cover-fitted, scaled by the user
 * zoom, centred in the square and shifted by the pan. Example: a 2000×1000 bitmap, display 1000,
 * scale 2 and offsetX 100 give 4000×2000, left -1500+100=-1400 and top -500, so the result is
 * (-1400,-500,2600,1500).
 */
private fun avatarCropDestinationRect(
    sourceBitmap: Bitmap,
    transform: AvatarCropTransform,
    displaySizePx: Float,
): RectF {
    val baseScale = maxOf(displaySizePx / sourceBitmap.width, displaySizePx / sourceBitmap.height)
    val totalScale = baseScale * transform.scale
    val drawWidth = sourceBitmap.width * totalScale
    val drawHeight = sourceBitmap.height * totalScale
    val left = (displaySizePx - drawWidth) / 2f + transform.offsetX
    val top = (displaySizePx - drawHeight) / 2f + transform.offsetY
    return RectF(left, top, left + drawWidth, top + drawHeight)
}
