/*
 * Holds one calendar entry: a date, a start and end time, text and a color string, all fixed at
 * construction. Getters exist for the date, text and color only; the times are read back only
 * through toString, which joins date, start-end and text with spaces.
 */
import java.time.LocalDate;
import java.time.LocalTime;

class Event {
    private final LocalDate date;
    private final LocalTime startTime;
    private final LocalTime endTime;
    private final String content;
    private final String colorCode;

    public Event(LocalDate date, LocalTime startTime, LocalTime endTime, String content, String colorCode) {
        this.date = date;
        this.startTime = startTime;
        this.endTime = endTime;
        this.content = content;
        this.colorCode = colorCode;
    }

    public LocalDate getDate() { return date; }
    public String getContent() { return content; }
    public String getColorCode() { return colorCode; }

    @Override
    public String toString() {
        return String.format("%s %s-%s %s", date, startTime, endTime, content);
    }
}
