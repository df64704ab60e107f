/*
 * Shows a month as a clickable grid of day buttons in a JavaFX window and keeps entries in memory,
 * keyed by date. Navigation buttons change currentYear and currentMonth and then rebuild the grid
 * through updateCalendarDisplay. The add dialog appends to the events map and the day dialog
 * removes from it, and both redraw afterwards so each day's shading matches its entry count.
 * Templates are kept in a list that prefills the add dialog. start must create monthTitle (in
 * createHeader) and calendarGrid before the first redraw, because the redraw writes to both.
 */
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.application.Application;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Text;
import javafx.stage.Stage;

public class Sisyu extends Application {
    /**
     * Year and month of the month on screen; changeMonth keeps the month within 1..12, while the
     * year has no bound.
     */
    private int currentYear = LocalDate.now().getYear();
    private int currentMonth = LocalDate.now().getMonthValue();
    /**
     * A date is a key only while its list has entries: adding creates the list on first use, and
     * deleting removes the key once the list empties.
     */
    private final Map<LocalDate, List<Event>> events = new HashMap<>();
    /**
     * Held in memory only; each add-event dialog copies the list into its combo box when it opens,
     * so templates created later appear in the next dialog.
     */
    private final List<EventTemplate> templates = new ArrayList<>();
    private GridPane calendarGrid;
    private Text monthTitle;
    private VBox root;
    private String currentBackgroundColor = "white"; // 初期背景色

    @Override
    public void start(Stage primaryStage) {
        root = new VBox(10); // 背景色を適用するルートノード
        root.setPadding(new Insets(20));

        // メニューバー
        MenuBar menuBar = createMenuBar();

        // ヘッダー
        HBox header = createHeader();

        // カレンダーグリッド
        calendarGrid = new GridPane();
        // Runs after createHeader, which creates monthTitle; calling it earlier would throw a
        // NullPointerException in updateMonthTitle.
        updateCalendarDisplay();

        root.getChildren().addAll(menuBar, header, calendarGrid);
        root.setAlignment(Pos.CENTER);

        Scene scene = new Scene(root, 800, 600);

        primaryStage.setTitle("カレンダーアプリ");
        primaryStage.setScene(scene);
        primaryStage.show();
    }

    private MenuBar createMenuBar() {
        MenuBar menuBar = new MenuBar();
        Menu settingsMenu = new Menu("設定");
        Menu backgroundMenu = new Menu("背景色変更");

        MenuItem whiteMenuItem = new MenuItem("白");
        MenuItem paleGreenMenuItem = new MenuItem("薄緑");
        MenuItem paleBlueMenuItem = new MenuItem("薄青");
        MenuItem palePinkMenuItem = new MenuItem("薄ピンク");

        whiteMenuItem.setOnAction(e -> changeBackgroundColor("white"));
        paleGreenMenuItem.setOnAction(e -> changeBackgroundColor("#E6F7D4"));
        paleBlueMenuItem.setOnAction(e -> changeBackgroundColor("#C9E7F0"));
        palePinkMenuItem.setOnAction(e -> changeBackgroundColor("#F6D9F5"));

        backgroundMenu.getItems().addAll(whiteMenuItem, paleGreenMenuItem, paleBlueMenuItem, palePinkMenuItem);
        settingsMenu.getItems().add(backgroundMenu);
        menuBar.getMenus().add(settingsMenu);
        // 幅を調整
        menuBar.setStyle("-fx-padding: 0; -fx-border-width: 0 0 1px 0; -fx-border-color: gray;");

        return menuBar;
    }

    private void changeBackgroundColor(String color) {
        currentBackgroundColor = color;
        // Replaces root's whole inline style, so any earlier style on root is lost; the value may
        // be a CSS color name or a hex code.
        root.setStyle("-fx-background-color: " + currentBackgroundColor + ";");
    }

    private HBox createHeader() {
        monthTitle = new Text();
        updateMonthTitle();

        // 画像をロード
        Image imageTriangle = new Image("arrow12_play.png");
        Image imageDoubleTriangle = new Image("arrow13_ff.png");

        ImageView prevMonthIcon = new ImageView(imageTriangle);
        prevMonthIcon.setFitWidth(30);
        prevMonthIcon.setFitHeight(30);

        // The same image is reused and mirrored horizontally, so one file provides both
        // directions.
        ImageView nextMonthIcon = new ImageView(imageTriangle);
        nextMonthIcon.setFitWidth(30);
        nextMonthIcon.setFitHeight(30);
        nextMonthIcon.setScaleX(-1); // 左右反転

        ImageView prevYearIcon = new ImageView(imageDoubleTriangle);
        prevYearIcon.setFitWidth(30);
        prevYearIcon.setFitHeight(30);

        ImageView nextYearIcon = new ImageView(imageDoubleTriangle);
        nextYearIcon.setFitWidth(30);
        nextYearIcon.setFitHeight(30);
        nextYearIcon.setScaleX(-1); // 左右反転

        Button prevYear = new Button("", prevYearIcon);
        Button nextYear = new Button("", nextYearIcon);

        Button prevMonth = new Button("", prevMonthIcon);
        Button nextMonth = new Button("", nextMonthIcon);

        prevYear.setOnAction(e -> changeYear(-1));
        nextYear.setOnAction(e -> changeYear(1));
        prevMonth.setOnAction(e -> changeMonth(-1));
        nextMonth.setOnAction(e -> changeMonth(1));

        Button addEventButton = new Button("予定を追加");
        addEventButton.setOnAction(e -> addEventDialog());

        Button addTemplateButton = new Button("テンプレート作成");
        addTemplateButton.setOnAction(e -> createTemplateDialog());

        HBox header = new HBox(10, prevYear, prevMonth, monthTitle, nextMonth, nextYear, addEventButton, addTemplateButton);
        header.setAlignment(Pos.CENTER);
        return header;
    }

    private void updateMonthTitle() {
        // Month is printed without zero padding, followed by the 年 and 月 suffixes.
        monthTitle.setText(currentYear + "年 " + currentMonth + "月");
    }

    private void changeYear(int delta) {
        currentYear += delta;
        updateCalendarDisplay();
    }

    /**
     * Callers pass -1 or 1, so at most one wrap is needed: month 1 minus 1 gives 0, which becomes
     * 12 with the year reduced by one.
     */
    private void changeMonth(int delta) {
        currentMonth += delta;
        if (currentMonth < 1) {
            // The month is corrected before changeYear runs, because changeYear redraws at once
            // and LocalDate.of would throw for month 0 or 13; the redraw then happens a second
            // time below.
            currentMonth = 12;
            changeYear(-1);
        } else if (currentMonth > 12) {
            currentMonth = 1;
            changeYear(1);
        }
        updateCalendarDisplay();
    }

    private void updateCalendarDisplay() {
        // Removes the previous month's labels and buttons; without it the new buttons would stack
        // on top of the old ones.
        calendarGrid.getChildren().clear();
        updateMonthTitle();

        String[] weekdays = {"日", "月", "火", "水", "木", "金", "土"};
        for (int i = 0; i < weekdays.length; i++) {
            Label label = new Label(weekdays[i]);
            label.setStyle("-fx-font-size: 16px; -fx-font-weight: bold;");
            calendarGrid.add(label, i, 0);
        }

        LocalDate date = LocalDate.of(currentYear, currentMonth, 1);
        // DayOfWeek runs from Monday as 1 to Sunday as 7, and % 7 turns Sunday into 0 so that
        // column 0 matches the 日 label. A month starting on Wednesday gives startDay 3, putting
        // day 1 in column 3.
        int startDay = date.getDayOfWeek().getValue() % 7;
        int daysInMonth = date.lengthOfMonth();

        for (int day = 1; day <= daysInMonth; day++) {
            LocalDate currentDate = LocalDate.of(currentYear, currentMonth, day);
            // With startDay 3, day 5 gives index 7, so column 0, row 2; the +1 on the row skips
            // the weekday labels in row 0.
            int column = (startDay + day - 1) % 7;
            int row = (startDay + day - 1) / 7 + 1;
            Button dayButton = new Button(String.valueOf(day));
            dayButton.setStyle("-fx-min-width: 70px; -fx-min-height: 70px;");
            // currentDate is a new local in each iteration, so each handler captures its own day.
            dayButton.setOnAction(e -> showEventsDialog(currentDate));
            if (events.containsKey(currentDate)) {
                int eventCount = events.get(currentDate).size();
                // setStyle replaces the entire style, so the color is appended to the size rules
                // rather than set alone. The shade depends only on how many entries the day has,
                // not on their chosen colors.
                dayButton.setStyle(dayButton.getStyle() + "-fx-background-color: " + getColorByEventCount(eventCount) + ";");
            }
            calendarGrid.add(dayButton, column, row);
        }
    }

    /**
     * Count 0 does not reach here from the grid, because empty lists are removed; 4 or more all
     * share the default color.
     */
    private String getColorByEventCount(int count) {
        switch (count) {
            case 0: return "white";
            case 1: return "#E6F7D4";
            case 2: return "#C9E7F0";
            case 3: return "#F6D9F5";
            default: return "#F2B4A9";
        }
    }

    private void addEventDialog() {
        Dialog<Event> dialog = new Dialog<>();
        dialog.setTitle("予定を追加");
        dialog.setHeaderText("予定の詳細を入力してください");

        // Starts at today's date rather than at the month being shown.
        DatePicker datePicker = new DatePicker(LocalDate.now());
        ComboBox<EventTemplate> templateBox = new ComboBox<>();
        templateBox.getItems().addAll(templates);
        templateBox.setPromptText("テンプレートを選択");
        TextField contentField = new TextField();
        contentField.setPromptText("予定内容を入力");
        Spinner<Integer> startHourSpinner = createSpinner(0, 23, 9);
        Spinner<Integer> startMinuteSpinner = createSpinner(0, 59, 0);
        Spinner<Integer> endHourSpinner = createSpinner(0, 23, 10);
        Spinner<Integer> endMinuteSpinner = createSpinner(0, 59, 0);
        ColorPicker colorPicker = new ColorPicker(Color.LIGHTYELLOW);

        // Only the start spinners are watched, so raising the start pushes the end forward, while
        // editing the end spinners is left as typed.
        startHourSpinner.valueProperty().addListener((obs, oldVal, newVal) -> adjustEndTime(startHourSpinner, startMinuteSpinner, endHourSpinner, endMinuteSpinner));
        startMinuteSpinner.valueProperty().addListener((obs, oldVal, newVal) -> adjustEndTime(startHourSpinner, startMinuteSpinner, endHourSpinner, endMinuteSpinner));

        // A template fills the text and both times but leaves the date and color untouched.
        templateBox.setOnAction(e -> {
            EventTemplate selected = templateBox.getValue();
            if (selected != null) {
                contentField.setText(selected.getContent());
                startHourSpinner.getValueFactory().setValue(selected.getStartTime().getHour());
                startMinuteSpinner.getValueFactory().setValue(selected.getStartTime().getMinute());
                endHourSpinner.getValueFactory().setValue(selected.getEndTime().getHour());
                endMinuteSpinner.getValueFactory().setValue(selected.getEndTime().getMinute());
            }
        });

        VBox content = new VBox(10,
                new Label("日付を選択:"), datePicker,
                new Label("テンプレート:"), templateBox,
                new Label("内容:"), contentField,
                new Label("開始時刻:"), startHourSpinner, startMinuteSpinner,
                new Label("終了時刻:"), endHourSpinner, endMinuteSpinner,
                new Label("色を選択:"), colorPicker);
        dialog.getDialogPane().setContent(content);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

        // Runs when the dialog closes; OK builds an Event, while any other button returns null,
        // which leaves showAndWait empty so nothing is stored.
        dialog.setResultConverter(buttonType -> {
            if (buttonType == ButtonType.OK) {
                LocalDate date = datePicker.getValue();
                String contentText = contentField.getText();
                LocalTime startTime = LocalTime.of(startHourSpinner.getValue(), startMinuteSpinner.getValue());
                LocalTime endTime = LocalTime.of(endHourSpinner.getValue(), endMinuteSpinner.getValue());
                // Each channel runs from 0 to 1 and is scaled and truncated, so 0.5 becomes 127,
                // written as 7F; opacity is dropped.
                String colorCode = String.format("#%02X%02X%02X",
                        (int) (colorPicker.getValue().getRed() * 255),
                        (int) (colorPicker.getValue().getGreen() * 255),
                        (int) (colorPicker.getValue().getBlue() * 255));

                return new Event(date, startTime, endTime, contentText, colorCode);
            }
            return null;
        });

        dialog.showAndWait().ifPresent(event -> {
            // Appends to the date's existing list or creates one first, so several entries on one
            // day are kept in order of entry.
            events.computeIfAbsent(event.getDate(), k -> new ArrayList<>()).add(event);
            updateCalendarDisplay();
        });
    }

    /**
     * If the end is not strictly after the start, the end becomes start plus one hour: a start of
     * 9:30 with an end of 9:00 sets the end to 10:30. plusHours wraps at midnight, so a start of
     * 23:30 yields 0:30.
     */
    private void adjustEndTime(Spinner<Integer> startHourSpinner, Spinner<Integer> startMinuteSpinner,
                               Spinner<Integer> endHourSpinner, Spinner<Integer> endMinuteSpinner) {
        LocalTime startTime = LocalTime.of(startHourSpinner.getValue(), startMinuteSpinner.getValue());
        LocalTime endTime = LocalTime.of(endHourSpinner.getValue(), endMinuteSpinner.getValue());

        if (!endTime.isAfter(startTime)) {
            LocalTime newEndTime = startTime.plusHours(1);
            endHourSpinner.getValueFactory().setValue(newEndTime.getHour());
            endMinuteSpinner.getValueFactory().setValue(newEndTime.getMinute());
        }
    }

    private void createTemplateDialog() {
        Dialog<EventTemplate> dialog = new Dialog<>();
        dialog.setTitle("テンプレート作成");
        dialog.setHeaderText("新しいテンプレートを作成してください");

        TextField nameField = new TextField();
        nameField.setPromptText("テンプレート名を入力");
        Spinner<Integer> startHourSpinner = createSpinner(0, 23, 9);
        Spinner<Integer> startMinuteSpinner = createSpinner(0, 59, 0);
        Spinner<Integer> endHourSpinner = createSpinner(0, 23, 10);
        Spinner<Integer> endMinuteSpinner = createSpinner(0, 59, 0);
        TextField contentField = new TextField();
        contentField.setPromptText("予定内容を入力");

        VBox content = new VBox(10,
                new Label("テンプレート名:"), nameField,
                new Label("開始時刻:"), startHourSpinner, startMinuteSpinner,
                new Label("終了時刻:"), endHourSpinner, endMinuteSpinner,
                new Label("内容:"), contentField);

        dialog.getDialogPane().setContent(content);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

        dialog.setResultConverter(buttonType -> {
            if (buttonType == ButtonType.OK) {
                String templateName = nameField.getText();
                LocalTime startTime = LocalTime.of(startHourSpinner.getValue(), startMinuteSpinner.getValue());
                LocalTime endTime = LocalTime.of(endHourSpinner.getValue(), endMinuteSpinner.getValue());
                String templateContent = contentField.getText();
                return new EventTemplate(templateName, startTime, endTime, templateContent);
            }
            return null;
        });

        // Each confirmed template is appended, with no check on names, so equal names are kept as
        // separate entries.
        dialog.showAndWait().ifPresent(template -> templates.add(template));
    }

    private Spinner<Integer> createSpinner(int min, int max, int defaultValue) {
        Spinner<Integer> spinner = new Spinner<>(min, max, defaultValue);
        // Editable so that users can type a value as well as step with the arrows; the range given
        // to the constructor still applies.
        spinner.setEditable(true);
        return spinner;
    }

    /**
     * Opens a new, non-modal window on each click. For a date without entries, getOrDefault
     * returns a throwaway empty list, so only the close button is shown and nothing is added to
     * the map.
     */
    private void showEventsDialog(LocalDate date) {
        Stage eventsDialog = new Stage();
        VBox eventsBox = new VBox(10);
        eventsBox.setPadding(new Insets(10));
        List<Event> eventList = events.getOrDefault(date, new ArrayList<>());

        for (Event event : eventList) {
            HBox eventBox = new HBox(10);
            // Color.web parses the "#RRGGBB" string built in the add dialog.
            Rectangle colorBox = new Rectangle(10, 10, Color.web(event.getColorCode()));
            Label eventLabel = new Label(event.toString());
            Button deleteButton = new Button("削除");
            deleteButton.setOnAction(e -> {
                // eventList is the same list held in the map, so this removes the entry from
                // storage. The two-argument remove drops the key only while it still maps to this
                // list.
                eventList.remove(event);
                if (eventList.isEmpty()) {
                    events.remove(date, eventList);
                }
                // The window closes instead of refreshing, since its rows were built from the list
                // before the deletion; the redraw then updates the day's shade.
                eventsDialog.close();
                updateCalendarDisplay();
            });
            eventBox.getChildren().addAll(colorBox, eventLabel, deleteButton);
            eventsBox.getChildren().add(eventBox);
        }

        Button closeButton = new Button("閉じる");
        closeButton.setOnAction(e -> eventsDialog.close());
        eventsBox.getChildren().add(closeButton);

        eventsDialog.setScene(new Scene(eventsBox, 300, 200));
        eventsDialog.setTitle(date + " の予定");
        eventsDialog.show();
    }

    public static void main(String[] args) {
        launch(args);
    }
}
