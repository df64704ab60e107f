import java.time.LocalTime;

/**
 * Holds a reusable entry for the add-event dialog. All fields are set once in the constructor and never change.
 */
class EventTemplate {
    private final String name;
    private final LocalTime startTime;
    private final LocalTime endTime;
    private final String content;

    public EventTemplate(String name, LocalTime startTime, LocalTime endTime, String content) {
        this.name = name;
        this.startTime = startTime;
        this.endTime = endTime;
        this.content = content;
    }

    public LocalTime getStartTime() { return startTime; }
    public LocalTime getEndTime() { return endTime; }
    public String getContent() { return content; }

    @Override
    public String toString() {
        // The template list shows each template by its name.
        return name;
    }
}
