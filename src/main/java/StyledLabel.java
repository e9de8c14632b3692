/*
 * A JLabel that sets its text and font when constructed. The first constructor falls back to
 * defaultFont and can style the label as a link with a hand cursor and blue text. The second
 * always sets leading alignment and keeps the look-and-feel font when given null. The third takes
 * RecoveryListener.labelFont.
 */
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Rectangle;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * This class creates a JLabel with a preset Font and, depending on the
 * constructor used, link styling or leading alignment.
 *
 */
public final class StyledLabel extends JLabel {

    /**
     * Used only by the first constructor when its font argument is null.
     */
    private Font defaultFont = new Font("Arial", Font.PLAIN, 12);

    protected StyledLabel(String text, Rectangle bounds, Font font, String initial, Color background, boolean hyperLink) {
        setText(text);
        if (font != null) {
            setFont(font);
        } else {
            setFont(defaultFont);
        }
        if (hyperLink) {
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            setForeground(Color.BLUE);
        }
    }

    protected StyledLabel(String text, Rectangle bounds, Font font, String initial, Color background, boolean hyperLink, boolean alignLeading) {
        setText(text);
        if (font != null) {
            setFont(font);
        }
        setHorizontalAlignment(SwingConstants.LEADING);
    }

    protected StyledLabel(String text) {
        setText(text);
        setFont(RecoveryListener.labelFont);
    }

}
