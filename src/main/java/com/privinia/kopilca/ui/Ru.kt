/*
 * Collects every on-screen text of the app as read-only properties, each pairing a Russian and an
 * English wording and passing both to Lang.t, which picks the one to show. Nearly every property
 * has a custom getter rather than an initializer, so the pair goes to Lang.t again on each read
 * and a screen gets whatever Lang.t returns at that moment, with no need to rebuild the object.
 * Strings containing {0}, {1} or {2} are templates whose indexed placeholders are filled by the
 * code that formats them. Only the language names and the list of statement formats bypass Lang.
 */
package com.privinia.kopilca.ui

import com.privinia.kopilca.data.model.Lang

/**
 * Все тексты экранов — в одном месте, на двух языках разом. Какой из них
 * показать, решает [Lang].
 */
object Ru {

    /**
     * The language names are const and do not go through t, so each stays in its own language
     * whatever language is active. Being compile-time constants, they are inlined at every use and
     * cannot depend on Lang.
     */
    const val LANGUAGE_RU = "Русский"
    const val LANGUAGE_EN = "English"

    /**
     * Every translated getter below calls this one funnel, so the choice between the two wordings
     * lives only in Lang.t. The Russian text is always the first argument; swapping the order in
     * any call would show that string in the other language.
     */
    private fun t(ru: String, en: String) = Lang.t(ru, en)

    // Вход.
    val APP get() = t("Копилка", "Kopilka")
    val TAGLINE get() = t("Доходы и расходы — под контролем", "Income and spending under control")
    val LOGIN get() = t("Вход", "Sign in")
    val REGISTER get() = t("Регистрация", "Sign up")
    /**
     * The pair is identical in both languages but still goes through t, so every property here
     * follows the same pattern.
     */
    val EMAIL get() = t("Email", "Email")
    val PASSWORD get() = t("Пароль", "Password")
    val PASSWORD_AGAIN get() = t("Пароль ещё раз", "Confirm password")
    val NAME get() = t("Как к вам обращаться (необязательно)", "Your name (optional)")
    val SIGN_IN get() = t("Войти", "Sign in")
    val CREATE_ACCOUNT get() = t("Создать аккаунт", "Create account")
    val FORGOT get() = t("Забыли пароль?", "Forgot password?")
    val SEND_LINK get() = t("Отправить ссылку", "Send reset link")
    val SKIP get() = t("Пропустить", "Skip")
    val WELCOME_TITLE get() = t("Добро пожаловать в Копилку", "Welcome to Kopilka")
    /**
     * Promises that records are stored encrypted on the device. DATA_LOCAL, GUEST_TEXT,
     * SYNC_ASK_TEXT and LOGOUT_HINT make the same promise, so a change in how records are stored
     * has to be reflected in all of them together.
     */
    val WELCOME_TEXT get() = t(
        "Здесь видно, сколько у вас денег и куда они уходят. Записи хранятся на этом телефоне в зашифрованном виде.",
        "See how much money you have and where it goes. Records are stored on this phone, encrypted."
    )
    val WELCOME_START get() = t("С чего начать", "Where to start")
    /**
     * The POSITION-named properties further down use the same user-facing word "account", so these
     * welcome lines and the budget screens describe the same thing.
     */
    val WELCOME_POSITIONS get() = t("Добавьте счета для учёта бюджета", "Add accounts to track your budget")
    val WELCOME_POSITIONS_HINT get() = t(
        "Карты, наличные, вклады и брокерские счета с текущими остатками",
        "Cards, cash, deposits and brokerage accounts with current balances"
    )
    val WELCOME_STATEMENT get() = t("Загрузите выписку из банка", "Import a bank statement")
    val WELCOME_STATEMENT_HINT get() = t(
        "PDF или CSV — операции сами разложатся по категориям",
        "PDF or CSV — transactions are sorted into categories automatically"
    )
    val WELCOME_EXPENSE get() = t("Запишите первую трату", "Add your first expense")
    val WELCOME_EXPENSE_HINT get() = t(
        "Пара секунд: сумма и категория",
        "Just an amount and a category — takes seconds"
    )
    val WELCOME_GUEST get() = t(
        "Вы без аккаунта. Войти можно позже в настройках — записи сохранятся.",
        "You’re not signed in. You can sign in later in Settings — your records won’t be lost."
    )
    val WELCOME_LATER get() = t("Пока осмотрюсь", "I’ll look around first")
    /**
     * Covers much the same ground as WELCOME_GUEST but is a separate pair, so editing one wording
     * leaves the other as it is.
     */
    val SKIP_HINT get() = t(
        "Без аккаунта записи хранятся только на этом телефоне. Войти можно позже.",
        "Without an account, records are stored only on this phone. You can sign in later."
    )
    /**
     * Works as the counterpart of SKIP_HINT: one explains keeping records on the phone only, this
     * one explains the server copy that an account allows.
     */
    val ACCOUNT_HINT get() = t(
        "С аккаунтом можно хранить копию записей на сервере, чтобы они не пропали при смене телефона.",
        "With an account you can keep a copy of your records on the server so they aren’t lost when you change phones."
    )
    val SHOW get() = t("Показать", "Show")
    val HIDE get() = t("Скрыть", "Hide")
    /**
     * Validation messages for the sign-in form. Each is a finished sentence with no placeholders,
     * so it can be shown as it is.
     */
    val ENTER_EMAIL_PASSWORD get() = t("Введите email и пароль", "Enter email and password")
    val PASSWORDS_DIFFER get() = t("Пароли не совпадают", "Passwords don’t match")
    val BAD_EMAIL get() = t(
        "Проверьте email — нужен адрес вида name@example.com",
        "Check your email address — it should look like name@example.com"
    )
    /**
     * Goes with FORGOT and SEND_LINK: the text promises a link sent to the entered address.
     */
    val ENTER_EMAIL get() = t(
        "Введите email — пришлём на него ссылку",
        "Enter your email — we’ll send you a reset link"
    )

    // Общее.
    val SESSION_ENDED get() = t(
        "Сессия истекла — войдите снова. Записи на телефоне сохранились.",
        "Session expired — sign in again. Your records on this phone are safe."
    )
    val BACK get() = t("Назад", "Back")
    val BALANCE get() = t("Итог", "Total")
    /**
     * Holds exactly the same pairs as PREV_MONTH and NEXT_MONTH below. They are separate
     * properties, so a change to one wording does not reach the other.
     */
    val MONTH_PREV get() = t("Предыдущий месяц", "Previous month")
    val MONTH_NEXT get() = t("Следующий месяц", "Next month")
    val INCOME get() = t("Доходы", "Income")
    val EXPENSE get() = t("Расходы", "Expenses")


    // Кошелёк.
    val EMPTY_TITLE get() = t("Здесь пока пусто", "Nothing here yet")
    val EMPTY_TEXT get() = t(
        "Добавьте первую трату или доход кнопкой «+» внизу — это займёт пару секунд.",
        "Add your first expense or income with the “+” button below — it takes a couple of seconds."
    )
    val ADD get() = t("Добавить", "Add")
    /**
     * Duplicates the MONTH_PREV pair above. Both are kept as independent values.
     */
    val PREV_MONTH get() = t("Предыдущий месяц", "Previous month")
    val NEXT_MONTH get() = t("Следующий месяц", "Next month")

    // Добавление записи.
    val TODAY get() = t("Сегодня", "Today")
    val YESTERDAY get() = t("Вчера", "Yesterday")
    val NEW_EXPENSE get() = t("Новый расход", "New expense")
    val NEW_INCOME get() = t("Новый доход", "New income")
    val EDIT get() = t("Изменить запись", "Edit record")
    val AMOUNT get() = t("Сумма", "Amount")
    val CATEGORY get() = t("Категория", "Category")
    val DATE get() = t("Дата", "Date")
    val NOTE get() = t("Комментарий (необязательно)", "Note (optional)")
    val SAVE get() = t("Сохранить", "Save")
    val DELETE get() = t("Удалить", "Delete")
    val CANCEL get() = t("Отмена", "Cancel")
    val PICK_DATE get() = t("Другая дата", "Other date")
    /**
     * The sample amounts follow each language's number style. The Russian one uses a space between
     * thousands and a comma before the decimals (1 299,90), and the English one uses a comma
     * between thousands and a point before the decimals (1,299.90). The message only describes
     * valid input and does not parse anything.
     */
    val BAD_AMOUNT get() = t(
        "Введите сумму больше нуля, например 350 или 1 299,90",
        "Enter an amount above zero, e.g. 350 or 1,299.90"
    )
    val DELETED get() = t("Запись удалена", "Record deleted")
    /**
     * In Russian this is the same word as CATEGORY_RESTORE, but the English wordings differ
     * ("Undo" against "Restore"), so the two properties cannot be merged.
     */
    val UNDO get() = t("Вернуть", "Undo")

    // Бюджет.
    val BUDGET get() = t("Бюджет", "Budget")

    // Операции, календарь и лимиты на месяц.
    val FLOW_TAB get() = t("Операции", "Activity")
    val FLOW_TITLE get() = t("Доходы и расходы", "Income and expenses")
    val CALENDAR get() = t("Календарь", "Calendar")
    val GOALS get() = t("Лимиты на месяц", "Monthly limits")
    val GOALS_BLOCK get() = t("Блок «Лимиты на месяц»", "“Monthly limits” block")
    val GOALS_EMPTY get() = t("Нет", "None")
    val GOAL_ADD get() = t("Лимит", "Limit")
    val MORE_INCOME get() = t("Доходы больше расходов", "Income exceeds expenses")
    val MORE_EXPENSE get() = t("Расходы больше доходов", "Expenses exceed income")
    val CLEAR_MONTH get() = t("Очистить месяц", "Clear month")
    /**
     * Each template numbers its placeholders from {0} on its own. The {0} in this title and the
     * {0} in CLEAR_MONTH_TEXT are therefore separate arguments: a month label here, and a record
     * count there.
     */
    val CLEAR_MONTH_TITLE get() = t("Удалить все записи за {0}?", "Delete all records for {0}?")
    val CLEAR_MONTH_TEXT get() = t(
        "Будут удалены записи этого месяца: {0}. Отменить это нельзя.",
        "Records from this month to be deleted: {0}. This can’t be undone."
    )
    /**
     * Takes one argument, a count, which is shown in brackets after the label in both wordings.
     */
    val SHOW_ALL get() = t("Показать все ({0})", "Show all ({0})")
    /**
     * Together with MORE_INCOME and MORE_EXPENSE, forms a set of three texts that cover every
     * outcome of comparing a month's income with its expenses: more income, more expenses, or
     * equal.
     */
    val BALANCE_EVEN get() = t(
        "Доходы сравнялись с расходами — вы достигли дзена",
        "Income equals expenses — you’ve reached zen"
    )
    val GOAL_ALL_TITLE get() = t("Все расходы за месяц", "All expenses for the month")
    val GOAL_NEW get() = t("Новый лимит", "New limit")
    val GOAL_EDIT get() = t("Изменить лимит", "Edit limit")
    val GOAL_ALL get() = t("Все расходы", "All expenses")
    val GOAL_WHAT get() = t("На какие расходы", "Which expenses")
    val GOAL_LIMIT get() = t("Лимит на месяц", "Monthly limit")
    val GOAL_PICK get() = t("Выберите, на какие расходы лимит", "Choose which expenses the limit is for")
    /**
     * The placeholder sits at a different place in each language ("Осталось {0}" against "{0}
     * left"). This is why the amount is passed as an argument and not stuck onto the end of the
     * text. GOAL_OVER works the same way.
     */
    val GOAL_LEFT get() = t("Осталось {0}", "{0} left")
    val GOAL_OVER get() = t("Перерасход {0}", "Over by {0}")
    /**
     * Takes two arguments in a fixed order: {0} is the amount spent and {1} is the limit. For
     * example, 3 000 and 5 000 give "Spent 3 000 of 5 000". GOAL_OF uses the same order without
     * the verb.
     */
    val GOAL_SPENT get() = t("Потрачено {0} из {1}", "Spent {0} of {1}")
    /**
     * GOAL_OK, GOAL_CLOSE and GOAL_OVER_TEXT are three status lines for a limit. The texts alone
     * do not say where the boundary between "close" and "over" lies.
     */
    val GOAL_OK get() = t("Вы укладываетесь в лимит", "You’re within the limit")
    val GOAL_CLOSE get() = t("Лимит почти исчерпан", "Almost at the limit")
    val GOAL_OVER_TEXT get() = t("Лимит превышен", "Limit exceeded")
    val GOAL_OF get() = t("{0} из {1}", "{0} of {1}")
    val ADD_ENTRY get() = t("Добавить запись", "Add record")
    val MONTH_RESULT get() = t("Итог месяца", "Month total")
    val CALENDAR_NO_ENTRIES get() = t("В этот день записей нет", "No records on this day")
    val SIMILAR_TITLE get() = t("Перенести похожие?", "Move similar records?")
    /**
     * Takes four arguments: a record label {0}, its current category {1}, a count {2} and a target
     * category {3}. {3} appears twice in each wording, and the Russian one names {1} before {0}.
     * For example, ("Taxi", "Other", 3, "Transport") gives "There are more “Taxi” records in
     * “Other”: 3. Move them to “Transport” too? New ones will go to “Transport” automatically."
     */
    val SIMILAR_TEXT get() = t(
        "В «{1}» есть ещё записи «{0}»: {2}. Перенести их тоже в «{3}»? Дальше такие записи сами попадут в «{3}».",
        "There are more “{0}” records in “{1}”: {2}. Move them to “{3}” too? New ones will go to “{3}” automatically."
    )
    /**
     * The two buttons answer SIMILAR_TEXT. The text also says that future records will follow the
     * choice, so the button wording should keep to that.
     */
    val SIMILAR_MOVE get() = t("Перенести", "Move")
    val SIMILAR_KEEP get() = t("Не нужно", "No, thanks")
    /**
     * {0} is the day picked in the calendar, placed after the preposition in both wordings.
     */
    val CALENDAR_ADD get() = t("Добавить запись на {0}", "Add a record for {0}")

    // График бюджета.
    val BUDGET_TOTAL get() = t("Всего денег", "Total balance")
    val BUDGET_EMPTY get() = t(
        "Здесь появится график. Добавьте счета для учёта бюджета.",
        "A chart will appear here. Add accounts to track your budget."
    )
    val CHART_LINE get() = t("Линия", "Line")
    /**
     * These fragments start with a lower-case letter in both languages, so they read as a trailing
     * label after a value, not as headings. NOW is the exception and is capitalised.
     */
    val FOR_TODAY get() = t("за сегодня", "today")
    val NOW get() = t("Сейчас", "Now")
    val FOR_MONTH get() = t("за этот месяц", "this month")
    val FOR_YEAR get() = t("за этот год", "this year")
    /**
     * Chart-mode labels (line or bars) and grouping labels (days, months or years). They are plain
     * words with no placeholders.
     */
    val CHART_BARS get() = t("Столбцы", "Bars")
    val BY_DAYS get() = t("Дни", "Days")
    val BY_MONTHS get() = t("Месяцы", "Months")
    val BY_YEARS get() = t("Годы", "Years")

    val WHERE_MONEY get() = t("Где деньги", "Where your money is")
    /**
     * Field labels for the account a record adds money to or takes money from. NOT_IN_BUDGET is
     * the choice of no account at all.
     */
    val POSITION_TO get() = t("Куда зачислить", "To account")
    val POSITION_FROM get() = t("Откуда списать", "From account")
    val NOT_IN_BUDGET get() = t("Без счёта", "No account")
    /**
     * Quotes the tab name "Бюджет"/"Budget" by hand. If the BUDGET wording changes, this quotation
     * has to be edited to match.
     */
    val POSITION_NONE_YET get() = t(
        "Чтобы доходы и расходы меняли бюджет, добавьте счета на вкладке «Бюджет»: карты, наличные, вклады.",
        "To let income and expenses change your budget, add accounts on the “Budget” tab: cards, cash, deposits."
    )
    val POSITIONS_EMPTY get() = t("Добавьте счета для учёта бюджета.", "Add accounts to track your budget.")
    val POSITION_ADD get() = t("Добавить счёт", "Add account")
    val POSITION_NEW get() = t("Новый счёт", "New account")
    val POSITION_EDIT get() = t("Изменить счёт", "Edit account")
    val POSITION_NAME get() = t("Название", "Name")
    /**
     * The example names differ between the wordings; they are not literal translations of each
     * other.
     */
    val POSITION_NAME_HINT get() = t(
        "Например, Т-Банк или Наличные дома",
        "E.g. Main card or Cash at home"
    )
    val POSITION_NAME_EMPTY get() = t("Введите название", "Enter a name")
    val POSITION_TYPE get() = t("Группа", "Group")
    val POSITION_BALANCE get() = t("Текущий остаток", "Current balance")
    /**
     * Tells the user that correcting a balance records the difference with today's date. The text
     * only describes what happens; it does not do the recording.
     */
    val POSITION_BALANCE_HINT get() = t(
        "Можно поправить в любой момент: разница запишется сегодняшним числом",
        "You can correct it any time: the difference will be recorded as of today"
    )
    /**
     * Besides the number style used in BAD_AMOUNT, this text shows a negative example written with
     * a typographic minus sign. It tells the user that a balance, unlike an amount, may be below
     * zero.
     */
    val BAD_BALANCE get() = t(
        "Введите сумму, например 15 000 или −2 500 для кредитки",
        "Enter an amount, e.g. 15,000 or −2,500 for a credit card"
    )
    val POSITION_DELETE get() = t("Удалить счёт", "Delete account")
    /**
     * Holds the same pair as SUBCATEGORY_DELETE_TITLE; {0} is the name being deleted. The two are
     * kept as separate values.
     */
    val POSITION_DELETE_TITLE
        get() = t("Удалить «{0}»?", "Delete “{0}”?")
    /**
     * Quotes "Операциях"/"Activity", which must stay in step with the FLOW_TAB wording. In Russian
     * the quoted word takes a case ending, so it cannot simply be built from FLOW_TAB.
     */
    val POSITION_DELETE_TEXT get() = t(
        "Счёт и его остаток пропадут из бюджета. Записи доходов и расходов останутся в «Операциях».",
        "The account and its balance will disappear from the budget. Income and expense records stay in “Activity”."
    )

    // Аналитика.
    val EXPENSE_CATEGORIES get() = t("Расходы по категориям", "Expenses by category")
    val NO_EXPENSES get() = t("В этом месяце расходов нет", "No expenses this month")
    val NO_EXPENSES_SHORT get() = t("Расходов нет", "No expenses")
    val INCOME_CATEGORIES get() = t("Доходы по категориям", "Income by category")
    val NO_INCOMES get() = t("В этом месяце доходов нет", "No income this month")
    /**
     * Takes two arguments, with a middle dot between them in both wordings.
     */
    val CATEGORY_ENTRIES get() = t("Записей: {0} · {1}", "Records: {0} · {1}")
    val CATEGORY_SHEET_HINT get() = t(
        "Нажмите на запись, чтобы изменить её — в том числе категорию.",
        "Tap a record to edit it — including its category."
    )
    /**
     * The embedded \n splits the label into two lines at a fixed point in both languages, so the
     * view showing it must allow more than one line.
     */
    val SHARE_OF_EXPENSES get() = t("от всех расходов\nза месяц", "of all expenses\nthis month")
    val SHARE_OF_INCOMES get() = t("от всех доходов\nза месяц", "of all income\nthis month")
    val CATEGORY_SHEET_EMPTY get() = t(
        "За этот месяц в категории больше нет записей",
        "No records left in this category this month"
    )
    val SELECT_ALL get() = t("Выбрать все", "Select all")
    val SELECT_NONE get() = t("Снять выбор", "Clear selection")
    val MOVE_SELECTED get() = t("Перенести: {0}", "Move: {0}")
    val MOVE_TO get() = t("Куда перенести", "Move to")
    val NEW_CATEGORY get() = t("Новая категория", "New category")
    /**
     * The same pair as CATEGORY_NAME_HINT, and CATEGORY_NAME_EMPTY equals POSITION_NAME_EMPTY. All
     * of them are independent properties.
     */
    val CATEGORY_NAME get() = t("Название категории", "Category name")
    val CATEGORY_NAME_EMPTY get() = t("Введите название", "Enter a name")
    val CATEGORY_NEW_CHIP get() = t("Новая", "New")
    val CATEGORY_NEW_CHIP_LONG get() = t("Новая категория", "New category")

    // Быстрый ввод текстом.
    val QUICK_TITLE get() = t("Напишите расходы или доходы", "Type your expenses or income")
    val CATEGORY_NAME_HINT get() = t("Название категории", "Category name")
    /**
     * Sample input for quick text entry: records separated by commas, each with a word and an
     * amount, and an optional day word. The amounts differ between the two wordings (450 against
     * 12) and are not converted.
     */
    val QUICK_HINT get() = t("такси 450, кофе 250 вчера", "taxi 12, coffee 4 yesterday")
    /**
     * Describes the accepted input: the amount, what it was for and when, with several records
     * separated by commas or line breaks. The text has to keep matching what the quick-entry
     * parsing accepts.
     */
    val QUICK_HELP get() = t(
        "Пишите, как удобно: сумма, на что и когда. Несколько записей — через запятую или с новой строки.",
        "Type it any way you like: amount, what for and when. Separate several records with commas or new lines."
    )
    val QUICK_PARSE get() = t("Добавить", "Add")
    val QUICK_MANUAL get() = t("Заполнить вручную", "Fill in manually")
    val QUICK_RESULT get() = t(
        "Проверьте — нажмите на запись, чтобы изменить сумму, категорию или дату",
        "Review: tap a record to change the amount, category or date"
    )
    val QUICK_NOTHING get() = t(
        "Не нашлось ни одной суммы. Допишите, сколько потрачено или получено.",
        "No amounts found. Add how much you spent or received."
    )
    val QUICK_NO_AMOUNT get() = t("Без суммы — нажмите, чтобы указать", "No amount — tap to enter")
    /**
     * {0} is a count, so the button label changes as the number of records grows.
     */
    val QUICK_SAVE get() = t("Добавить: {0}", "Add: {0}")
    val QUICK_BACK get() = t("К тексту", "Back to text")
    val QUICK_ADDED get() = t("Добавлено записей: {0}", "Records added: {0}")
    val DRAFT_EDIT get() = t("Изменить запись", "Edit record")

    // Повторяющиеся записи.
    val REPEAT get() = t("Повтор", "Repeat")
    val REPEAT_NEVER get() = t("Никогда", "Never")
    val REPEAT_WEEK get() = t("Каждую неделю", "Every week")
    val REPEAT_MONTH get() = t("Каждый месяц", "Every month")
    val REPEAT_YEAR get() = t("Каждый год", "Every year")
    /**
     * {0} is a day number. For example, 31 gives "If a month has no day 31, it repeats on the last
     * day". The text states the rule for short months.
     */
    val REPEAT_SHORT_MONTH get() = t(
        "В месяцах, где нет {0}-го числа, — в последний день месяца",
        "If a month has no day {0}, it repeats on the last day"
    )
    val REPEAT_YEAR_HINT get() = t("Каждый год {0}", "Every year on {0}")
    val REPEAT_MONTHLY get() = t("Повторять каждый месяц", "Repeat every month")
    /**
     * {0} is the day of the month. In Russian the template adds the "-го" ending itself, so 5
     * gives "5-го числа" and, in English, "On day 5". The second sentence promises that a matching
     * statement entry will not create a second record.
     */
    val REPEAT_HINT get() = t(
        "{0}-го числа. Если та же операция придёт в выписке, второй записи не будет.",
        "On day {0}. If the same transaction shows up in a statement, it won’t be added twice."
    )
    val RECURRING get() = t("Повторяющиеся", "Recurring")
    /**
     * The template is the same in both languages and shows its arguments in the order {0}, {2},
     * {1}. Placeholders are matched by index, so arguments (A, B, C) give "A · C, B". The second
     * argument ends up last on screen.
     */
    val RECURRING_ROW get() = t("{0} · {2}, {1}", "{0} · {2}, {1}")
    val RECURRING_STOP get() = t("Не повторять", "Stop repeating")

    // Подкатегории при выборе категории.
    val SUBCATEGORY_TITLE get() = t("Уточнить: {0}", "Specify: {0}")
    val SUBCATEGORY_NONE get() = t("Без подкатегории", "No subcategory")
    val SUBCATEGORY_NEW get() = t("Подкатегория", "Subcategory")
    /**
     * {0} is the parent category's name, shown in guillemets in Russian and in curly quotes in
     * English.
     */
    val SUBCATEGORY_DIALOG get() = t("Подкатегория для «{0}»", "Subcategory of “{0}”")
    val SUBCATEGORY_ALL get() = t("Все", "All")

    val CATEGORY_CREATE get() = t("Создать", "Create")
    val CREATE_AND_MOVE get() = t("Создать и перенести", "Create and move")
    /**
     * In both wordings the name {1} comes before the count {0}. For example, (4, "Food") gives
     * "Records moved to “Food”: 4".
     */
    val MOVED get() = t("Перенесено записей в «{1}»: {0}", "Records moved to “{1}”: {0}")
    val INCOME_AND_EXPENSE get() = t("Доходы и расходы", "Income and expenses")

    // Аналитика трат.
    val EXPENSE_ANALYTICS get() = t("Аналитика расходов", "Expense analytics")
    val HISTORY get() = t("Все записи", "All records")

    // Уведомления банков.
    val BANK_NOTIF get() = t("Чтение уведомлений банков", "Bank notification access")
    /**
     * BANK_NOTIF_ON and BANK_NOTIF_OFF are the two states of one setting. The OFF text tells the
     * user that Android will ask for notification access when the setting is turned on.
     */
    val BANK_NOTIF_ON get() = t(
        "Разрешено: покупки из уведомлений банков предлагаются как записи.",
        "Allowed: purchases from bank notifications are suggested as records."
    )
    val BANK_NOTIF_OFF get() = t(
        "Не разрешено. Включите — Android попросит разрешение на чтение уведомлений.",
        "Not allowed. Turn it on — Android will ask for permission to read notifications."
    )
    val BANK_NOTIF_GRANT get() = t("Разрешить чтение уведомлений", "Allow reading notifications")
    /**
     * Promises that only bank purchase messages are read and that nothing leaves the phone. This
     * has to stay true for any code that reads notifications or SMS.
     */
    val BANK_NOTIF_PRIVACY get() = t(
        "Только уведомления и СМС банков о покупках. Коды и пароли не читаются, всё остаётся на телефоне.",
        "Only bank notifications and SMS about purchases. Codes and passwords are never read; everything stays on the phone."
    )
    val SUGGESTIONS_TITLE get() = t("Из уведомлений банков: {0}", "From bank notifications: {0}")
    val SUGGESTIONS_HINT get() = t(
        "Проверьте и добавьте в записи",
        "Review and add to your records"
    )
    val SUGGESTIONS_SHEET get() = t("Из уведомлений банков", "From bank notifications")
    /**
     * Names the ✓ and ✕ marks literally, so it stays correct only while the rows show those same
     * symbols.
     */
    val SUGGESTIONS_SHEET_HINT get() = t(
        "✓ — добавить, ✕ — пропустить. Нажмите на строку, чтобы исправить перед добавлением.",
        "✓ — add, ✕ — skip. Tap a row to fix it before adding."
    )
    val SUGGESTIONS_EMPTY get() = t("Пока ничего нет.", "Nothing yet.")
    val SUGGESTIONS_ALL get() = t("Добавить все: {0}", "Add all: {0}")
    val SUGGESTION_DUPLICATE get() = t("Похоже, уже записано", "Looks like it’s already recorded")

    // Категории и подкатегории.
    val CATEGORIES get() = t("Категории", "Categories")
    val CATEGORIES_TAP get() = t(
        "Нажмите на категорию, чтобы добавить или изменить её подкатегории.",
        "Tap a category to add or edit its subcategories."
    )
    val SUBCATEGORIES get() = t("Подкатегории", "Subcategories")
    /**
     * The example subcategory and category names are quoted inline and differ in order between the
     * wordings.
     */
    val SUBCATEGORIES_EMPTY get() = t(
        "Пока нет. Например, у «Продуктов» — «Молочное», «Овощи и фрукты».",
        "None yet. For example, “Dairy” and “Fruit and vegetables” in “Groceries”."
    )
    val RENAME get() = t("Изменить", "Edit")
    val RENAME_TITLE get() = t("Новое название", "New name")
    val CATEGORY_RENAME get() = t("Переименовать категорию", "Rename category")
    val CATEGORY_HIDE_BUTTON get() = t("Убрать категорию", "Remove category")
    val CATEGORY_NAME_TAKEN get() = t(
        "Такое название уже есть",
        "This name is already taken"
    )
    val SUBCATEGORY_DELETE_TITLE
        get() = t("Удалить «{0}»?", "Delete “{0}”?")
    val SUBCATEGORY_DELETE_TEXT get() = t(
        "Записи подкатегории ({0}) останутся и перейдут в «{1}».",
        "Its records ({0}) will be moved to “{1}”."
    )
    /**
     * The wording separates two mechanisms. Removing a category deletes its records and blocks new
     * ones from imports and notifications. COUNTED_HINT describes unticking, which keeps the
     * records and only leaves them out of the totals.
     */
    val CATEGORIES_HINT get() = t(
        "Убранные категории не показываются: их записи удаляются, а новые из выписок и уведомлений не добавляются. Например, можно убрать переводы и снятие наличных — это не траты и не доходы.",
        "Removed categories are hidden: their records are deleted, and new ones from statements and notifications aren’t added. For example, you can remove transfers and cash withdrawals — they aren’t expenses or income."
    )
    val CATEGORIES_HIDDEN get() = t("Убраны", "Removed")
    val CATEGORY_HIDE_TITLE
        get() = t("Убрать категорию «{0}»?", "Remove the “{0}” category?")
    /**
     * Only {1} appears here. As in CATEGORY_HIDDEN, {1} is the number of deleted records, while
     * the name {0} appears in the title CATEGORY_HIDE_TITLE.
     */
    val CATEGORY_HIDE_TEXT get() = t(
        "Записи этой категории будут удалены: {1}. Новые из выписок и уведомлений добавляться не будут. Вернуть категорию можно в настройках.",
        "Records in this category will be deleted: {1}. New ones from statements and notifications won’t be added. You can bring the category back in Settings."
    )
    val CATEGORY_HIDE get() = t("Убрать", "Remove")
    val CATEGORY_RESTORE get() = t("Вернуть", "Restore")
    /**
     * {0} is the category name and {1} is the number of records deleted. The indexes match the
     * meaning of {1} in CATEGORY_HIDE_TEXT.
     */
    val CATEGORY_HIDDEN
        get() = t("Категория «{0}» убрана, удалено записей: {1}", "Category “{0}” removed, records deleted: {1}")
    val CLEAR_ALL get() = t("Удалить все записи", "Delete all records")
    val COLOR_BLIND get() = t("Режим для дальтоников", "Color-blind mode")
    /**
     * Names the replacement colours (blue for income, orange for expenses). The text has to be
     * changed along with the palette it describes.
     */
    val COLOR_BLIND_HINT get() = t(
        "Доходы синие, расходы оранжевые — вместо зелёного и красного",
        "Income in blue, expenses in orange — instead of green and red"
    )
    val ANIMATIONS get() = t("Анимации", "Animations")
    val IMPORT_HIDDEN
        get() = t("Не добавятся (снятые категории): {0}.", "Won’t be added (unticked categories): {0}.")
    /**
     * States the duplicate rule shown to the user: the same amount on the same day.
     * IMPORT_ADD_DUPLICATES is the way to add these records anyway.
     */
    val IMPORT_DUPLICATES get() = t(
        "Похоже, уже есть в записях: {0} — та же сумма в тот же день (например, из уведомлений банка). Чтобы не было повторов, они не добавятся.",
        "Probably already in your records: {0} — same amount on the same day (e.g. from bank notifications). They won’t be added, so there are no duplicates."
    )
    val IMPORT_ADD_DUPLICATES get() = t("Всё равно добавить", "Add anyway")
    val IMPORT_CATEGORIES
        get() = t(
            "Категории — снимите лишние, их операции не добавятся",
            "Categories — untick any you don’t need; their transactions won’t be added"
        )
    val DISPUTED_TITLE get() = t(
        "Переводы и наличные",
        "Transfers and cash"
    )
    /**
     * DISPUTED_UNCOUNT and DISPUTED_KEEP answer this question. The text says the records stay in
     * either case, which matches the "counted" setting described in COUNTED_HINT, not category
     * removal.
     */
    val DISPUTED_TEXT get() = t(
        "Обычно это не траты и не доходы: деньги просто переходят с карты на карту или в кошелёк. Не учитывать их в итогах? Записи останутся.",
        "These usually aren’t expenses or income: money just moves between cards or into your wallet. Exclude them from totals? The records will stay."
    )
    val DISPUTED_UNCOUNT get() = t("Не учитывать", "Exclude")
    val DISPUTED_KEEP get() = t("Учитывать", "Include")
    val COUNTED_TITLE get() = t("Учитывать в итогах", "Include in totals")
    val COUNTED_HINT get() = t(
        "Категории без галочки не входят в доходы, расходы, кольцо и лимиты — записи остаются.",
        "Unticked categories aren’t counted in income, expenses, the chart or limits — the records stay."
    )
    /**
     * Tells the user that unticked categories are carried over from the previous statement.
     * IMPORT_REMEMBER_HINT makes the same promise for future statements.
     */
    val IMPORT_REMEMBERED
        get() = t(
            "Сняты, как в прошлой выписке: {0}. Нажмите, чтобы вернуть.",
            "Unticked like in your last statement: {0}. Tap to bring back."
        )
    val IMPORT_REMEMBER_HINT
        get() = t(
            "Снятые категории будут сняты и в следующих выписках — их всегда можно вернуть.",
            "Unticked categories stay unticked in future statements too — you can always bring them back."
        )
    val IMPORT_BUTTON get() = t("Загрузить выписку из банка", "Import a bank statement")
    val IMPORT_TITLE get() = t("Выписка из банка", "Bank statement")
    /**
     * Takes three arguments: a count {0}, then the first date {1} and the last date {2} of the
     * statement's range.
     */
    val IMPORT_FOUND get() = t(
        "Операций: {0}, с {1} по {2}.",
        "Transactions: {0}, from {1} to {2}."
    )
    val IMPORT_EXISTING get() = t(
        "Уже загружены ранее: {0} — они не изменятся.",
        "Already imported: {0} — they won’t change."
    )
    /**
     * The quoted example is a category name and has to keep matching that category's wording where
     * it is defined.
     */
    val IMPORT_FIXABLE get() = t(
        "В категории «Другое»: {0} — им подберём категорию (например, «Переводы от вас»).",
        "In “Other”: {0} — we’ll find a better category (e.g. “Transfers out”)."
    )
    val IMPORT_SKIPPED get() = t(
        "Пропущено строк: {0} (отклонённые операции или без суммы).",
        "Rows skipped: {0} (declined or with no amount)."
    )
    /**
     * Says that records in another currency are added but left out of the totals, which matches
     * CURRENCY_CHANGE_HINT.
     */
    val IMPORT_OTHER_CURRENCY get() = t(
        "В другой валюте: {0} — добавятся, но в итоги не попадут.",
        "In another currency: {0} — they’ll be added but won’t count in totals."
    )
    val WIDGET_OPEN get() = t("Откройте Копилку", "Open Kopilka")
    val WIDGET_REFRESH get() = t("Обновить", "Refresh")
    val WIDGET_TEXT get() = t("Текстом", "Type it")
    val SHORTCUT_EXPENSE_LONG get() = t("Новый расход", "New expense")
    val SHORTCUT_INCOME_LONG get() = t("Новый доход", "New income")
    val IMPORT_SOURCE get() = t("Выписка: {0}", "Statement: {0}")
    /**
     * {0} is a count and {1} is an account name.
     */
    val IMPORT_PLACE
        get() = t(
            "Уже есть в записях без счёта: {0} — им проставится «{1}».",
            "Already in your records without an account: {0} — they’ll get “{1}”."
        )
    val IMPORT_PLACE_BUTTON
        get() = t("Проставить счёт: {0}", "Set account: {0}")
    /**
     * Starts with a comma and a space, so it reads as a continuation placed after another message
     * rather than on its own.
     */
    val IMPORT_DONE_PLACED get() = t(", проставлен счёт: {0}", ", account set: {0}")
    val IMPORT_POSITION get() = t("Счёт в бюджете", "Budget account")
    val IMPORT_SAMPLE get() = t(
        "Первые операции (категории можно изменить потом)",
        "First transactions (categories can be changed later)"
    )
    val IMPORT_MORE get() = t("…и ещё {0}", "…and {0} more")
    val IMPORT_ADD get() = t("Добавить: {0}", "Add: {0}")
    val IMPORT_FIX
        get() = t(
            "Уточнить категории: {0}",
            "Refine categories: {0}"
        )
    val IMPORT_DONE get() = t("Добавлено из выписки: {0}", "Added from the statement: {0}")
    /**
     * {0} is the number of records added and {1} is the number of categories refined, in the same
     * order in both wordings.
     */
    val IMPORT_DONE_FIXED
        get() = t(
            "Добавлено из выписки: {0}, уточнено категорий: {1}",
            "Added from the statement: {0}, categories refined: {1}"
        )
    val IMPORT_UNREADABLE get() = t("Не получилось открыть файл", "Couldn’t open the file")
    val IMPORT_LOADING get() = t("Выписка загружается…", "Loading the statement…")
    /**
     * Both wordings contain step-by-step menu paths inside outside apps as plain text. They are
     * not links, and nothing in the app checks them.
     */
    val IMPORT_HOWTO get() = t(
        "Скачайте в приложении банка выписку по карте и откройте её здесь. Т-Банк: выписка по договору в PDF или «Операции» → «Выгрузить» → CSV. Сбер: карта → «Выписки и справки» → «Выписка по счёту» → PDF. Пароль от банка не нужен.",
        "Download a card statement in your bank’s app and open it here. T-Bank: contract statement in PDF, or “Operations” → “Export” → CSV. Sber: card → “Statements and certificates” → “Account statement” → PDF. Your bank password isn’t needed."
    )
    val SETTINGS get() = t("Настройки", "Settings")
    val APPEARANCE get() = t("Оформление", "Appearance")
    /**
     * THEME_SYSTEM shows "Авто"/"Auto", while THEME_AUTO below shows "Как в системе"/"System
     * default". The names are alike but the values differ.
     */
    val THEME_SYSTEM get() = t("Авто", "Auto")
    val THEME_LIGHT get() = t("Светлая", "Light")
    val THEME_DARK get() = t("Тёмная", "Dark")
    val DATA get() = t("Данные", "Data")
    /**
     * Besides encryption, the text promises that records are left out of Android backups, so any
     * change to backup rules has to keep this text true.
     */
    val DATA_LOCAL
        get() = t(
            "Записи хранятся на этом телефоне в зашифрованном виде и в резервные копии Android не попадают.",
            "Records are stored on this phone, encrypted, and aren’t included in Android backups."
        )

    val VERSION get() = t("Версия {0}", "Version {0}")

    // Аккаунт и копия записей на сервере.
    val ACCOUNT get() = t("Аккаунт", "Account")
    val GUEST_TITLE get() = t("Вы без аккаунта", "You’re not signed in")
    val GUEST_TEXT get() = t(
        "Пока записи только на этом телефоне. Войдите — и их можно будет открыть на другом.",
        "For now, records are only on this phone. Sign in to open them on another one."
    )
    val SIGN_IN_OR_REGISTER get() = t("Войти или создать аккаунт", "Sign in or create an account")
    val SYNCED get() = t("Копия на сервере обновлена", "Server copy updated")
    /**
     * Promises that unsent records stay on the phone and are sent later.
     */
    val SYNC_FAILED get() = t(
        "Сервер недоступен — записи сохранены на телефоне и уйдут позже",
        "Server unavailable — records are saved on the phone and will be sent later"
    )
    val SYNC_NOW get() = t("Обновить копию", "Sync now")
    val LOGOUT get() = t("Выйти", "Sign out")
    val LOGOUT_TITLE get() = t("Выйти из аккаунта?", "Sign out?")
    /**
     * Says that signing out keeps the account's records on the phone, encrypted, until the next
     * sign-in. LOGOUT_WARN_TEXT adds a count {0} of records not yet sent.
     */
    val LOGOUT_HINT get() = t(
        "Записи аккаунта останутся на этом телефоне в зашифрованном виде и снова появятся, когда вы войдёте.",
        "The account’s records stay on this phone, encrypted, and will reappear when you sign in."
    )
    val DELETE_ACCOUNT_TITLE get() = t("Удалить аккаунт?", "Delete account?")
    val DELETE_ACCOUNT get() = t("Удалить аккаунт", "Delete account")
    val SYNC_ASK_TITLE get() = t("Хранить копию на сервере?", "Keep a copy on the server?")
    /**
     * The text says the choice can be changed in Settings, where SERVER_COPY, SERVER_COPY_ON and
     * SERVER_COPY_OFF describe the current state.
     */
    val SYNC_ASK_TEXT get() = t(
        "Тогда записи будут и на сервере Копилки: появятся на другом телефоне и не пропадут, если этот потеряется. Без копии всё хранится только на этом телефоне, в зашифрованном виде. Решение можно изменить в настройках.",
        "Then your records will also be on the Kopilka server: they’ll appear on another phone and won’t be lost if this one is. Without a copy, everything is stored only on this phone, encrypted. You can change this in Settings."
    )
    val SYNC_YES get() = t("Хранить копию", "Keep a copy")
    val SYNC_NO get() = t("Только на телефоне", "Phone only")
    val SERVER_COPY get() = t("Копия на сервере", "Server copy")
    val SERVER_COPY_ON get() = t(
        "Записи отправляются на сервер Копилки.",
        "Records are sent to the Kopilka server."
    )
    val SERVER_COPY_OFF get() = t(
        "Выключена: записи только на этом телефоне.",
        "Off: records are only on this phone."
    )
    val SYNC_OFF_TITLE get() = t(
        "Выключить копию на сервере?",
        "Turn off the server copy?"
    )
    val SYNC_OFF_TEXT get() = t(
        "Записи перестанут отправляться на сервер. На телефоне всё останется.",
        "Records will stop being sent to the server. Everything stays on the phone."
    )
    /**
     * A separate option inside the "turn off" dialog: turning off the server copy by itself leaves
     * what is already on the server.
     */
    val SYNC_OFF_WIPE get() = t(
        "Стереть с сервера то, что уже туда попало",
        "Erase what’s already on the server"
    )
    val TURN_OFF get() = t("Выключить", "Turn off")
    val LOGOUT_WARN_TEXT get() = t(
        "Ещё не отправлено на сервер: {0}. Записи отправятся, когда вы снова войдёте на этом телефоне.",
        "Not yet sent to the server: {0}. They’ll be sent when you sign in again on this phone."
    )
    val ADOPT_TITLE get() = t("Перенести записи в аккаунт?", "Move records to this account?")
    /**
     * {0} is the number of records made without an account. The text explains what happens after
     * either answer (ADOPT_YES or ADOPT_NO).
     */
    val ADOPT_TEXT get() = t(
        "На телефоне есть записи, сделанные без аккаунта: {0}. Перенести их в этот аккаунт? Если нет, они останутся отдельно и будут видны, когда вы выйдете из аккаунта.",
        "This phone has records made without an account: {0}. Move them to this account? If not, they’ll stay separate and be visible when you sign out."
    )
    val ADOPT_YES get() = t("Перенести", "Move")
    val ADOPT_NO get() = t("Не переносить", "Don’t move")
    val CLEAR_TITLE get() = t("Удалить все записи?", "Delete all records?")
    /**
     * CLEAR_TEXT covers the phone only, and CLEAR_TEXT_SERVER also covers the server copy. Which
     * one is shown depends on whether records go to the server.
     */
    val CLEAR_TEXT get() = t(
        "Все доходы, расходы и счета бюджета на этом телефоне будут удалены. Отменить это нельзя.",
        "All income, expenses and budget accounts on this phone will be deleted. This can’t be undone."
    )
    val CLEAR_TEXT_SERVER get() = t(
        "Все доходы, расходы и счета бюджета будут удалены — на этом телефоне и в копии на сервере. Отменить это нельзя.",
        "All income, expenses and budget accounts will be deleted — on this phone and in the server copy. This can’t be undone."
    )
    val CLEAR_YES get() = t("Удалить", "Delete")
    val CLEARED get() = t("Удалено записей: {0}", "Records deleted: {0}")

    /**
     * Says that deletion on the server is immediate and needs the password. DELETE_LOCAL_TOO is a
     * separate option for also erasing the records on the phone.
     */
    val DELETE_ACCOUNT_TEXT get() = t(
        "Аккаунт и все записи будут удалены с сервера сразу и безвозвратно. Для подтверждения введите пароль.",
        "The account and all records will be deleted from the server immediately and permanently. Enter your password to confirm."
    )
    val DELETE_LOCAL_TOO get() = t(
        "Стереть записи и с этого телефона",
        "Also erase records from this phone"
    )

    // Онбординг.
    val PRIVACY get() = t("Политика конфиденциальности", "Privacy policy")
    val TERMS_LINK get() = t("Условия использования", "Terms of use")
    val START get() = t("Начать", "Start")
    val NEXT get() = t("Далее", "Next")
    val DONE get() = t("Готово", "Done")
    /**
     * The pieces of the acceptance sentence keep their leading and trailing spaces as part of the
     * value, so the pieces around them can be joined directly. TERMS and PRIVACY_GENITIVE are in
     * lower case because they sit mid-sentence, unlike the headings PRIVACY and TERMS_LINK.
     */
    val ACCEPT_PREFIX get() = t("Я принимаю ", "I accept the ")
    val TERMS get() = t("условия использования", "terms of use")
    val ACCEPT_AND get() = t(" и ", " and ")
    val PRIVACY_GENITIVE get() = t(
        "политику конфиденциальности",
        "privacy policy"
    )
    val CURRENCY_TITLE get() = t("Валюта", "Currency")
    val CURRENCY_HINT get() = t(
        "Все суммы будут в этой валюте. Изменить её можно в настройках.",
        "All amounts will be shown in this currency. You can change it in Settings."
    )
    /**
     * Warns that changing the currency leaves records in the old currency out of the totals and
     * the budget, the same rule as IMPORT_OTHER_CURRENCY.
     */
    val CURRENCY_CHANGE_HINT get() = t(
        "Записи в другой валюте не попадут в итоги и бюджет.",
        "Records in another currency won’t be included in totals or the budget."
    )
    val THEME_TITLE get() = t("Тема", "Theme")
    val THEME_HINT get() = t(
        "Изменить можно в настройках.",
        "You can change it in Settings."
    )
    val ONB_CATEGORIES_TITLE get() = t("Категории", "Categories")
    val ONB_CATEGORIES_HINT get() = t(
        "В приложении есть стандартные категории доходов и расходов.",
        "The app comes with standard income and expense categories."
    )
    val ONB_LATER get() = t(
        "Лишние можно убрать позже в настройках — там же можно сменить валюту.",
        "You can remove unneeded ones later in Settings — the currency can be changed there too."
    )
    val ONB_OWN get() = t("Можно добавить свои:", "You can add your own:")
    val SUBCATEGORIES_ON get() = t("Подкатегории", "Subcategories")
    val SUBCATEGORIES_ON_HINT get() = t(
        "Например, «Такси» и «Топливо» внутри «Транспорта»",
        "For example, “Taxi” and “Fuel” inside “Transport”"
    )

    // Онбординг: как добавлять записи.
    val ONB_INPUT_TITLE get() = t("Как добавлять записи", "How to add records")
    val ONB_WAY_TEXT get() = t(
        "Текстом — приложение разберёт",
        "As text — the app will figure it out"
    )
    val ONB_WAY_SMS get() = t(
        "СМС и уведомления банков — если дать доступ",
        "SMS and bank notifications — if you allow access"
    )
    val ONB_WAY_STATEMENT get() = t("Выпиской из банка", "From a bank statement")
    /**
     * This property has no getter and does not go through t. It is created once, when Ru is first
     * used, and is the same in both languages. It lists the two statement formats also named in
     * WELCOME_STATEMENT_HINT.
     */
    val STATEMENT_FORMATS = listOf("PDF", "CSV")
    val VOICE_START get() = t("Сказать голосом", "Speak")
    val VOICE_STOP get() = t("Закончить", "Stop")
    /**
     * Promises on-device recognition. VOICE_UNAVAILABLE and VOICE_NO_LANGUAGE cover the cases
     * where it cannot run, and the app does not fall back to a server.
     */
    val VOICE_LISTENING get() = t(
        "Слушаю… Звук распознаётся на телефоне и никуда не отправляется.",
        "Listening… Speech is recognized on the phone and isn’t sent anywhere."
    )
    val VOICE_NOTHING get() = t("Не расслышал — попробуйте ещё раз.", "Didn’t catch that — please try again.")
    val VOICE_NO_PERMISSION get() = t(
        "Нужен доступ к микрофону: разрешите его в настройках Android.",
        "Microphone access is needed: allow it in Android settings."
    )
    val VOICE_NO_LANGUAGE get() = t(
        "Для этого языка не скачан пакет распознавания на телефоне. Скачайте его, когда Android предложит, или в настройках «Распознавание речи».",
        "The on-device speech pack for this language isn’t downloaded. Download it when Android offers, or in the speech recognition settings."
    )
    val VOICE_UNAVAILABLE get() = t(
        "На этом телефоне нет распознавания речи без интернета — голосовой ввод недоступен. Звук через чужие сервисы Копилка не отправляет.",
        "This phone has no on-device speech recognition, so voice input isn’t available. Kopilka doesn’t send audio to third-party services."
    )
    val VOICE_FAILED get() = t("Не получилось распознать — попробуйте ещё раз.", "Recognition failed — please try again.")
    /**
     * LANGUAGE_SYSTEM holds the same pair as THEME_AUTO, but the two are separate properties.
     */
    val LANGUAGE get() = t("Язык", "Language")
    val LANGUAGE_SYSTEM get() = t("Как в системе", "System default")

    /**
     * Singular forms for a record's kind. In Russian they differ from the plural INCOME and
     * EXPENSE, even though the English "Income" is the same, so the properties cannot be merged.
     */
    val KIND_INCOME get() = t("Доход", "Income")
    val KIND_EXPENSE get() = t("Расход", "Expense")
    val THEME_AUTO get() = t("Как в системе", "System default")

    /** «{0}-го» — день месяца. */
    val DAY_OF_MONTH get() = t("{0}-го", "day {0}")
}
