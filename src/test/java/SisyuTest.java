/*
 * Tests the calendar window through TestFX by building it with main's start method on the stage
 * the JUnit 5 extension supplies, then clicking controls by their visible labels. Helpers reach
 * the header row, the day grid and dialog fields by fixed child positions in the scene, so the
 * tests depend on that layout. Events are added and templates kept only through the dialogs, and
 * the results are checked through the day buttons' styles and the per-day windows. All helpers
 * read the shared stage field that start sets.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.testfx.api.FxRobot;
import org.testfx.framework.junit5.ApplicationExtension;
import org.testfx.framework.junit5.Start;

/** Drives the real calendar window, started as main starts it. */
@ExtendWith(ApplicationExtension.class)
class SisyuTest extends FxRobot {
    /**
     * Read once when the class loads, so every test and helper compares against the same date.
     */
    private static final LocalDate TODAY = LocalDate.now();
    private Stage stage;

    /**
     * The extension runs this before each test; the stage is kept because header() and grid() walk
     * down from its scene root.
     */
    @Start
    void start(Stage stage) {
        this.stage = stage;
        new Sisyu().start(stage);
    }

    @Test
    void startShowsCurrentMonthGrid() {
        assertEquals("カレンダーアプリ", stage.getTitle());
        assertEquals(800, stage.getScene().getWidth());
        assertEquals(600, stage.getScene().getHeight());
        // query() fails when nothing matches, so these three lookups assert that the menu and both
        // buttons exist.
        lookup("設定").query();
        lookup("予定を追加").queryButton();
        lookup("テンプレート作成").queryButton();
        assertMonthShown(TODAY.withDayOfMonth(1));
        String[] weekdays = {"日", "月", "火", "水", "木", "金", "土"};
        for (int i = 0; i < 7; i++) {
            // Searching only the grid keeps the weekday text from matching nodes elsewhere; Sunday
            // must sit in column 0 and Saturday in column 6, all in row 0.
            Label label = from(grid()).lookup(weekdays[i]).queryAs(Label.class);
            assertEquals(i, GridPane.getColumnIndex(label));
            assertEquals(0, GridPane.getRowIndex(label));
        }
    }

    @Test
    void monthButtonsStepAcrossYearEnds() {
        // Header button 1 steps back one month, so from May this clicks 4 times to reach January.
        for (int m = TODAY.getMonthValue(); m > 1; m--) {
            clickOn(headerButton(1));
        }
        assertMonthShown(LocalDate.of(TODAY.getYear(), 1, 1));
        clickOn(headerButton(1));
        assertMonthShown(LocalDate.of(TODAY.getYear() - 1, 12, 1));
        // Header button 3 steps forward; starting from December of last year, 13 clicks run from
        // January this year (m = 0) through January next year (m = 12).
        for (int m = 0; m <= 12; m++) {
            clickOn(headerButton(3));
            assertMonthShown(LocalDate.of(TODAY.getYear(), 1, 1).plusMonths(m));
        }
    }

    @Test
    void yearButtonsKeepTheMonth() {
        LocalDate month = TODAY.withDayOfMonth(1);
        clickOn(headerButton(4));
        assertMonthShown(month.plusYears(1));
        // Header button 0 goes back a year, so two clicks after one forward year land one year
        // before the start month.
        clickOn(headerButton(0)).clickOn(headerButton(0));
        assertMonthShown(month.minusYears(1));
    }

    @Test
    void backgroundMenuSetsRootColour() {
        String[][] items = {{"薄緑", "#E6F7D4"}, {"薄青", "#C9E7F0"}, {"薄ピンク", "#F6D9F5"}, {"白", "white"}};
        for (String[] item : items) {
            clickOn("設定").clickOn("背景色変更").clickOn(item[0]);
            assertEquals("-fx-background-color: " + item[1] + ";", stage.getScene().getRoot().getStyle());
        }
    }

    @Test
    void keptTemplateFillsTheAddEventDialog() {
        // A template typed and then cancelled must not be kept, which the single-item list checked
        // later in this test confirms.
        DialogPane pane = open("テンプレート作成");
        clickOn(fields(pane, TextField.class).get(0)).write("Dropped");
        clickOn(pane.lookupButton(ButtonType.CANCEL));
        pane = open("テンプレート作成");
        List<TextField> text = fields(pane, TextField.class);
        clickOn(text.get(0)).write("Weekly");
        setTimes(pane, 13, 30, 15, 45);
        clickOn(text.get(1)).write("Review");
        clickOn(pane.lookupButton(ButtonType.OK));

        pane = open("予定を追加");
        // The add-event dialog's first ComboBox lists kept templates, each shown by its name.
        ComboBox<?> templates = fields(pane, ComboBox.class).get(0);
        assertEquals("[Weekly]", templates.getItems().toString());
        clickOn(templates).clickOn("Weekly");
        assertEquals("Review", fields(pane, TextField.class).get(0).getText());
        assertEquals("[13, 30, 15, 45]", spinnerValues(pane));
        clickOn(pane.lookupButton(ButtonType.CANCEL));
    }

    @Test
    void addedEventsColourTheirDayByCount() {
        // One event per loop on today. The colour follows the day's event count, and the fourth
        // and fifth entries match, so four or more events share one colour.
        String[] colours = {"#E6F7D4", "#C9E7F0", "#F6D9F5", "#F2B4A9", "#F2B4A9"};
        for (String colour : colours) {
            addEvent("Task", 9, 0, 10, 0);
            assertTrue(day(TODAY.getDayOfMonth()).getStyle().endsWith("-fx-background-color: " + colour + ";"));
        }
    }

    @Test
    void startAtOrPastEndMovesEndAndCancelStoresNothing() {
        DialogPane pane = open("予定を追加");
        List<Spinner> spinners = fields(pane, Spinner.class);
        // The spinners start at [9, 0, 10, 0]; moving the start to 9:30 stays before 10:00, so the
        // end is untouched.
        setValue(spinners.get(1), 30);
        assertEquals("[9, 30, 10, 0]", spinnerValues(pane));
        setValue(spinners.get(1), 0);
        // A 10:00 start equals the 10:00 end, so the end moves to one hour after the start, 11:00.
        setValue(spinners.get(0), 10);
        assertEquals("[10, 0, 11, 0]", spinnerValues(pane));
        setValue(spinners.get(0), 23);
        // A 23:30 start leaves the end at 0:30, one hour later and wrapped past midnight.
        setValue(spinners.get(1), 30);
        assertEquals("[23, 30, 0, 30]", spinnerValues(pane));
        clickOn(fields(pane, TextField.class).get(0)).write("Never");
        clickOn(pane.lookupButton(ButtonType.CANCEL));
        // A cancelled dialog must leave today with no background colour at all.
        assertFalse(day(TODAY.getDayOfMonth()).getStyle().contains("background"));
    }

    @Test
    void dayWindowListsEventsAndCloses() {
        addEvent("Lunch", 12, 0, 13, 15);
        clickOn(day(TODAY.getDayOfMonth()));
        Window window = window(TODAY + " の予定");
        assertEquals(TODAY + " 12:00-13:15 Lunch", from(window.getScene().getRoot()).lookup(".label").queryAs(Label.class).getText());
        // The rectangle carries the colour chosen in the dialog, the #336699 that addEvent sets.
        assertEquals(Color.web("#336699"), from(window.getScene().getRoot()).lookup((Rectangle r) -> true).queryAs(Rectangle.class).getFill());
        clickOn("閉じる");
        assertFalse(window.isShowing());

        // Day 2 when today is the 1st, otherwise day 1, so this day always differs from today and
        // has no events.
        LocalDate other = TODAY.withDayOfMonth(TODAY.getDayOfMonth() == 1 ? 2 : 1);
        clickOn(day(other.getDayOfMonth()));
        window = window(other + " の予定");
        // With no events the window's root holds a single child.
        assertEquals(1, ((VBox) window.getScene().getRoot()).getChildren().size());
        clickOn("閉じる");
    }

    @Test
    void deleteRemovesOneEventAndRecolours() {
        addEvent("First", 9, 0, 10, 0);
        addEvent("Second", 11, 0, 12, 0);
        clickOn(day(TODAY.getDayOfMonth()));
        Label second = lookup(TODAY + " 11:00-12:00 Second").queryAs(Label.class);
        clickOn(from(second.getParent()).lookup("削除").queryButton());
        // Deleting closes the day window, leaving no showing window besides the main stage.
        assertTrue(listWindows().stream().noneMatch(w -> w != stage && w.isShowing()));
        assertTrue(day(TODAY.getDayOfMonth()).getStyle().endsWith("-fx-background-color: #E6F7D4;"));
        clickOn(day(TODAY.getDayOfMonth()));
        // The filter skips labels in the main scene, so this finds the reopened day window's first
        // label.
        assertEquals(TODAY + " 09:00-10:00 First", lookup(".label").match(n -> n.getScene() != stage.getScene()).queryAs(Label.class).getText());
        clickOn("削除");
        assertFalse(day(TODAY.getDayOfMonth()).getStyle().contains("background"));
    }

    @Test
    void deleteInAStaleDayWindowKeepsALaterEvent() {
        addEvent("Old", 9, 0, 10, 0);
        clickOn(day(TODAY.getDayOfMonth()));
        // fire() runs on the FX thread and opens a second window for the same day without a
        // pointer click.
        interact(() -> day(TODAY.getDayOfMonth()).fire());
        List<Window> windows = listWindows().stream().filter(w -> w != stage && w.isShowing()).collect(Collectors.toList());
        assertEquals(2, windows.size());
        clickOn(from(windows.get(0).getScene().getRoot()).lookup("削除").queryButton());
        addEvent("New", 11, 0, 12, 0);
        // The second window still lists the deleted "Old". Deleting there must not remove "New",
        // so today keeps the one-event colour.
        clickOn(from(windows.get(1).getScene().getRoot()).lookup("削除").queryButton());
        assertTrue(day(TODAY.getDayOfMonth()).getStyle().endsWith("-fx-background-color: #E6F7D4;"));
    }

    private void addEvent(String content, int startHour, int startMinute, int endHour, int endMinute) {
        DialogPane pane = open("予定を追加");
        clickOn(fields(pane, TextField.class).get(0)).write(content);
        setTimes(pane, startHour, startMinute, endHour, endMinute);
        // The value is set on the FX thread, not picked with the mouse; this colour is the one the
        // day window's rectangle is checked against.
        interact(() -> fields(pane, ColorPicker.class).get(0).setValue(Color.web("#336699")));
        clickOn(pane.lookupButton(ButtonType.OK));
    }

    private DialogPane open(String button) {
        clickOn(button);
        // Only one dialog is expected to be open, and its pane is found by its style class.
        return lookup(".dialog-pane").queryAs(DialogPane.class);
    }

    private <T> List<T> fields(DialogPane pane, Class<T> type) {
        // The dialog's content must be a VBox whose direct children are the fields. Their layout
        // order gives the indexes, so TextField 0 is the template name or the event text.
        return ((VBox) pane.getContent()).getChildren().stream().filter(type::isInstance).map(type::cast).collect(Collectors.toList());
    }

    private void setTimes(DialogPane pane, int... values) {
        List<Spinner> spinners = fields(pane, Spinner.class);
        // Values fill spinners in layout order: start hour, start minute, end hour, end minute.
        for (int i = 0; i < values.length; i++) {
            setValue(spinners.get(i), values[i]);
        }
    }

    @SuppressWarnings("unchecked")
    private void setValue(Spinner spinner, int value) {
        interact(() -> spinner.getValueFactory().setValue(value));
    }

    /**
     * Gives the spinner values in the form "[9, 0, 10, 0]".
     */
    private String spinnerValues(DialogPane pane) {
        return fields(pane, Spinner.class).stream().map(s -> s.getValue()).collect(Collectors.toList()).toString();
    }

    private void assertMonthShown(LocalDate first) {
        // Header child 2 is the Text showing the year and month.
        assertEquals(first.getYear() + "年 " + first.getMonthValue() + "月", ((Text) header().getChildren().get(2)).getText());
        Button dayOne = day(1);
        // getValue() runs Monday 1 to Sunday 7, so % 7 maps Sunday to column 0; a month starting
        // on Wednesday puts day 1 in column 3.
        assertEquals(first.getDayOfWeek().getValue() % 7, GridPane.getColumnIndex(dayOne));
        assertEquals(1, GridPane.getRowIndex(dayOne));
        from(grid()).lookup(String.valueOf(first.lengthOfMonth())).queryButton();
        // The 7 weekday labels plus one button per day, so a 31-day month has 38 children and no
        // filler cells.
        assertEquals(7 + first.lengthOfMonth(), grid().getChildren().size());
    }

    private Button day(int day) {
        return from(grid()).lookup(String.valueOf(day)).queryButton();
    }

    private Node headerButton(int index) {
        // Header children by index: 0 previous year, 1 previous month, 2 title, 3 next month, 4
        // next year.
        return header().getChildren().get(index);
    }

    private HBox header() {
        // The root VBox holds the header at index 1 and the day grid at index 2.
        return (HBox) ((VBox) stage.getScene().getRoot()).getChildren().get(1);
    }

    private GridPane grid() {
        return (GridPane) ((VBox) stage.getScene().getRoot()).getChildren().get(2);
    }
}
