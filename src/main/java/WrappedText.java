import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Handles text wrapping and drawing with custom line spacing.
 */
public final class WrappedText
{
	public int font = 0;
	private int lineHeight;

	/**
	 * Sets the font ID to use for drawing text.
	 * 
	 * @param fontID Font ID to use.
	 */
	public final void setFont(int fontID)
	{
		this.font = fontID;

		// Height of one line is just the size of the font.
		this.lineHeight = FontUtil.getHeight(fontID);
	}

	/**
	 * Gets the height of a text string when drawn within a certain area.
	 * 
	 * @param text Text to process.
	 * @param width Width of area to draw within.
	 * @return Height of text area, in pixels.
	 */
	public final int getTextHeight(String text, int width)
	{
		// Just get the array of lines and multiply by line height.
		return wrapLines(text, width).length * this.lineHeight;
	}

	/**
	 * Gets the height of text in the current font.
	 * 
	 * @return Height of text, in pixels.
	 */
	public final int getFontHeight()
	{
		return FontUtil.getHeight(this.font);
	}

	/**
	 * Gets the width of a text string.
	 * 
	 * @param text Text to process.
	 * @return Width of text, in pixels.
	 */
	public final int getWidth(String text)
	{
		return this.measureWidth(text);
	}

	/**
	 * Sets the line spacing for drawing.
	 * 
	 * @param linePadding Padding value to add between lines.
	 */
	public final void setLineSpacing(int linePadding)
	{
		this.lineHeight = FontUtil.getHeight(this.font) + linePadding;
	}

	/**
	 * Draws text within a bounding box.
	 * 
	 * @param g Graphics object to draw with.
	 * @param text Text string to draw.
	 * @param boxLeft Left edge of text bounding box.
	 * @param boxTop Top edge of text bounding box.
	 * @param boxWidth Width of text bounding box.
	 * @param boxHeight Height of text bounding box.
	 * @param styleFlags Text style and alignment flags.
	 */
	public final void drawText(Graphics g, String text, int boxLeft, int boxTop, int boxWidth, int boxHeight, int styleFlags)
	{
		// First separate our lines using current box width.
		String[] lines = this.wrapLines(text, boxWidth);

		// Attach graphics object to the global font manager.
		FontUtil.graphics = g;

		// Map text style & alignment flags to JME constants.
		int alignFlags = 0;
		if ((styleFlags & 1) != 0)
			alignFlags = Graphics.LEFT;
		if ((styleFlags & 4) != 0)
			alignFlags |= Graphics.RIGHT;
		if ((styleFlags & 2) != 0)
			alignFlags |= Graphics.HCENTER;

		// Draw each line with appropriate vertical spacing.
		for (int i = 0; i < lines.length; ++i)
			FontUtil.drawString(this.font, lines[i], boxLeft, i * this.lineHeight + boxTop, alignFlags);
	}

	/**
	 * Wraps text into lines based on available width.
	 * 
	 * @param text Text string to wrap.
	 * @param maxWidth Maximum width of wrapped text lines.
	 * @return Array of wrapped text lines.
	 */
	public final String[] wrapLines(String text, int maxWidth)
	{
		Vector lineBuffer = new Vector();

		for (int lineStart = 0; lineStart < text.length(); )
		{
			// Skip any leading spaces/markers.
			int start = lineStart;
			while (start < text.length() && text.charAt(start) == ' ')
			{
				if (++start >= text.length())
					break;
				if (text.charAt(start) == '^')
					++start;
			}

			// Find the end of the line.
			int end = findBreak(text, start, maxWidth);

			// Add the line to our list (empty lines become blank entries).
			if (start != end)
				lineBuffer.addElement(text.substring(start, end));
			else
			{
				lineBuffer.addElement("");
				++end;
			}

			// Position to next line.
			lineStart = end;

			// Skip line break markers.
			if (lineStart < text.length() && text.charAt(lineStart) == '^')
				++lineStart;
		}

		// Convert vector to string array.
		String[] wrappedLines = new String[lineBuffer.size()];
		for (int i = 0; i < wrappedLines.length; ++i)
			wrappedLines[i] = (String)lineBuffer.elementAt(i);

		return wrappedLines;
	}

	private int findBreak(String text, int lineStart, int maxWidth)
	{
		int breakPos, nextSpace, nextCaret, testPos;
		breakPos = lineStart;

		// Find first marker or space.
		nextCaret = text.indexOf(94, lineStart);	// '^'
		nextSpace = text.indexOf(32, lineStart);	// ' '

		// Marker is closer than space or there isn't one?
		if (nextCaret != -1 && (nextCaret < nextSpace || nextSpace == -1))
			breakPos = nextCaret;
		else if (nextSpace != -1)
		{
			// Process until we fill the line width.
			while (breakPos == lineStart || this.measureWidth(text.substring(lineStart, nextSpace)) < maxWidth)
			{
				// Update end position.
				breakPos = nextSpace;

				// Stop if there are no more spaces.
				if (nextSpace == nextCaret || nextSpace == text.length())
					break;

				// Advance to next position.
				testPos = nextSpace + 1;

				// Find next space or marker.
				nextSpace = text.indexOf(32, testPos);
				if (nextCaret != -1 && (nextCaret < nextSpace || nextSpace == -1))
					nextSpace = nextCaret;
				else if (nextSpace == -1)
					nextSpace = text.length();
			}
		}
		else
			breakPos = text.length();

		return breakPos;
	}

	/**
	 * Measures text width in pixels.
	 * 
	 * @param text Text to measure.
	 * @return Text width in pixels.
	 */
	public final int measureWidth(String text)
	{
		// Delegate to our global font manager.
		return FontUtil.stringWidth(this.font, text);
	}

	/**
	 * Draws a single line of text, then restores full screen clipping.
	 * 
	 * @param g Graphics object to draw with.
	 * @param text Text string to draw.
	 * @param x X position to draw at.
	 * @param y Y position to draw at.
	 * @param clipWidth Text clipping width.
	 * @param clipHeight Text clipping height.
	 * @param styleFlags Text style and alignment flags.
	 */
	public final void drawTextClipped(Graphics g, String text, int x, int y, int clipWidth, int clipHeight, int styleFlags)
	{
		// Map text style & alignment flags to JME constants.
		int alignFlags = 0;
		if ((styleFlags & 1) != 0)
			alignFlags = Graphics.LEFT;
		if ((styleFlags & 4) != 0)
			alignFlags |= Graphics.RIGHT;
		if ((styleFlags & 2) != 0)
			alignFlags |= Graphics.HCENTER;

		// Use our global font manager for text drawing.
		FontUtil.graphics = g;
		FontUtil.drawString(this.font, text, x, y, alignFlags);

		// Restore full screen clipping.
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	}
}
