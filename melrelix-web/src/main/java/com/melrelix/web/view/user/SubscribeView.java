/*
 * Subscription page that lets a signed-in user pick a plan, see its features, trial and cost, and
 * enter or keep a payment card. enter() fetches the session user, and initPlanList() fills the
 * plan combo, whose selection decides which PlanDetails panel is visible and whether Subscribe is
 * enabled. The card fields share the defaultCard flag with CardListener and both validators: while
 * a stored card is shown, an edit switches the form to new-card entry and validation is skipped.
 * Subscribe writes the chosen plan and a one-year licence built from the plan's properties to the
 * user, saves it, refreshes the session user and navigates on.
 */
package com.melrelix.web.view.user;

import com.melrelix.core.BooleanUtils;
import com.melrelix.core.CardUtils;
import com.melrelix.core.License;
import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
import com.melrelix.core.ServiceException;
import com.melrelix.core.StringUtils;
import com.melrelix.core.user.User;
import com.melrelix.core.user.UserService;
import com.melrelix.messaging.CommandConnection;
import com.melrelix.stripe.StripePlan;
import com.melrelix.web.Servlet;
import com.melrelix.web.Windows;
import com.melrelix.web.view.AbstractView;
import com.stripe.model.Card;
import com.vaadin.annotations.DesignRoot;
import com.vaadin.navigator.Navigator;
import com.vaadin.navigator.ViewChangeListener;
import com.vaadin.server.Sizeable;
import com.vaadin.server.VaadinServlet;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Embedded;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.declarative.Design;
import com.vaadin.v7.data.Property;
import com.vaadin.v7.data.Validator;
import com.vaadin.v7.ui.ComboBox;
import com.vaadin.v7.ui.TextField;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;

import org.apache.logging.log4j.Logger;

@DesignRoot
public class SubscribeView extends AbstractView {

  static final Logger logger = LogUtils.getLogger(SubscribeView.class);

  public static final String NAME = "subscribe";

  /**
   * Put before the stored card's last four digits; subscribeUser treats a number starting with it
   * as the unchanged stored card.
   */
  private static final String MASKED_NUMBER_PREFIX = "**** **** **** ";

  private Embedded logoImage;

  private VerticalLayout plansLayout;
  private ComboBox planListField;

  private VerticalLayout creditCardLayout;
  private Panel creditCardPanel;
  private TextField cardNameField;
  private TextField cardNumberField;
  private TextField cardCvcField;
  private ComboBox cardExpiryMonthField;
  private ComboBox cardExpiryYearField;

  private Button subscribeButton;
  private Button cancelButton;

  private Navigator navigator;

  private User user;
  /**
   * Read from the user's "plan" property by initPlanList; null or empty means the user has no
   * current plan.
   */
  private String userPlanId = null;

  /**
   * Cached after the first successful lookup in initCard, so later calls reuse it instead of
   * querying again.
   */
  private Card card = null;
  /**
   * True while the card fields show the stored card rather than details typed by the user.
   */
  private boolean defaultCard;

  /**
   * Keyed by plan id and kept in the order the plans were returned, so the first key is the
   * default plan for users without one.
   */
  private LinkedHashMap<String, PlanDetails> planDetails = new LinkedHashMap<String, PlanDetails>();

  /**
   * Captured when the view is built; its date serves as "today" for the expiry-year range and
   * every expiry adjustment.
   */
  private Calendar calendar = new GregorianCalendar();

  private Validator cardNumberValidator;
  private Validator cardCvcValidator;

  /**
   * Turned off while fields are filled by code, so those changes are not treated as user edits.
   */
  private CardListener cardListener;

  public SubscribeView() {
    // Binds the declared component fields to the design's components, so it must run before any
    // field is used below.
    Design.read(this);

    Windows.attachLogo(logoImage);
    
    initPlanDetails();
    initCardExpiryMonth();
    initCardExpiryYear();

    creditCardPanel.setCaption(Localise.format("Credit card"));

    cardListener = new CardListener();

    cardNumberValidator = new CardNumberValidator();
    cardCvcValidator = new CardCvcValidator();

    planListField.setNullSelectionAllowed(false);
    planListField.setTextInputAllowed(false);
    // Fires on every selection, including the one set by initPlanList; the value is not null
    // because null selection is off. Picking the current plan disables Subscribe.
    planListField.addValueChangeListener((Property.ValueChangeListener & Serializable) (event) -> {
      String planId = event.getProperty().getValue().toString();
      showPlanDetails(planId);
      subscribeButton.setEnabled(!planId.equals(userPlanId));
    });

    cardNameField.setInputPrompt(Localise.format("Name on card"));
    cardNameField.addValueChangeListener(cardListener);
    cardNumberField.setCaption(Localise.format("Card"));
    cardNumberField.setInputPrompt(Localise.format("Card number"));
    cardNumberField.addValidator(cardNumberValidator);
    cardNumberField.addValueChangeListener(cardListener);
    cardCvcField.setInputPrompt(Localise.format("CVC"));
    cardCvcField.addValidator(cardCvcValidator);
    cardCvcField.addValueChangeListener(cardListener);

    cardExpiryMonthField.addValueChangeListener(cardListener);
    cardExpiryMonthField.setCaption(Localise.format("Expires"));
    cardExpiryYearField.addValueChangeListener(cardListener);

    subscribeButton.setCaption(Localise.format("Subscribe"));
    subscribeButton.setEnabled(false);
    subscribeButton.setDisableOnClick(true);
    subscribeButton.addClickListener((Button.ClickListener & Serializable) (Button.ClickEvent event) -> {
      // null means saving failed, and a next view of this page also stays here; both repopulate
      // the card fields, otherwise the entered card is wiped before leaving.
      String nextView = subscribeUser();
      if (nextView == null || nextView.equals(SubscribeView.NAME))
        initCard();
      else {
        clearCard();
        navigator.navigateTo(nextView);
      }
    });

    cancelButton.setCaption(Localise.format("or cancel"));
    cancelButton.addClickListener((Button.ClickListener & Serializable) (Button.ClickEvent event) -> {
      clearCard();
      navigator.navigateTo(getCancelView(user));
    });
  }

  private String subscribeUser() {
    UserService userService = ((Servlet) VaadinServlet.getCurrent()).getUserService();

    // The combo's items are plan ids, which are the keys of planDetails.
    StripePlan plan = planDetails.get(planListField.getValue()).getPlan();
    String planId = plan.getId();

    // already on this plan, and it is free or still uses the existing card
    if (planId.equals(user.getProperty("plan"))
        && (plan.getAmount() == 0.0 || ((String) cardNumberField.getValue()).startsWith(MASKED_NUMBER_PREFIX)))
      return getNextView(user);

    user.setProperty("plan", planId);

    // The licence runs one year from the moment of subscribing, the same day and month a year
    // later.
    Calendar calendar = Calendar.getInstance();
    calendar.add(Calendar.YEAR, 1);
    Date expiry = calendar.getTime();
    License license = new License(License.Type.USER, expiry);
    // Each plan property is copied into the licence with its value turned into a string.
    for (StripePlan.Property property : plan.getProperties())
      license.addProperty(property.getName(), property.getValue().toString());
    user.setLicense(license);

    try {
      userService.updateUser(user);
    }
    catch (ServiceException e) {
      logger.error("Problem saving user {} - {}", user.getName(), e.getMessage());
      showFatal("Problem saving account %s", user.getName());
      // The error is shown and null tells the click handler to stay on this view.
      return null;
    }

    // update the user
    ((CommandConnection) getSession().getAttribute(CommandConnection.class)).refreshUser();

    return getNextView(user);
  }

  private void initCardExpiryMonth() {
    cardExpiryMonthField.setNullSelectionAllowed(false);
    cardExpiryMonthField.setTextInputAllowed(false);
    // A page length of 12 shows all months without paging; items are the strings "1" to "12",
    // matching how the other methods compare and set them.
    cardExpiryMonthField.setPageLength(12);

    for (int i = 1; i < 13; i++)
      cardExpiryMonthField.addItem(Integer.toString(i));
  }

  private void initCardExpiryYear() {
    cardExpiryYearField.setNullSelectionAllowed(false);
    cardExpiryYearField.setTextInputAllowed(false);
    cardExpiryYearField.setPageLength(11);

    int year = calendar.get(Calendar.YEAR);
    // Offers the current year and the ten after it, eleven entries in all.
    for (int i = 0; i < 11; i++)
      cardExpiryYearField.addItem(Integer.toString(year + i));
  }

  // default expiry: the month after the current one
  private void resetCardExpiry() {
    // Calendar.MONTH is zero-based, so adding 2 gives next month in 1 to 12 terms: in November
    // (10) it yields 12; in December (11) it yields 13, which wraps to 1 of the next year below.
    int month = calendar.get(Calendar.MONTH) + 2;
    int year = calendar.get(Calendar.YEAR);

    if (month > 12) {
      month = 1;
      year++;
    }

    cardExpiryMonthField.select(Integer.toString(month));
    cardExpiryYearField.select(Integer.toString(year));
  }

  /**
   * Used when the year changes while leaving the stored card: sets the current month if a year is
   * selected, else falls back to the default expiry.
   */
  private void resetCardExpiryMonth() {
    String yearString = (String) cardExpiryYearField.getValue();
    if (!StringUtils.isNullOrEmpty(yearString))
      cardExpiryMonthField.setValue(Integer.toString(calendar.get(Calendar.MONTH) + 1));
    else
      resetCardExpiry();
  }

  /**
   * Counterpart for a month change: chooses the current year, or the next one if the chosen month
   * has already passed this year, e.g. month 3 chosen when the current month is 5 gives next year.
   */
  private void resetCardExpiryYear() {
    String monthString = (String) cardExpiryMonthField.getValue();
    if (!StringUtils.isNullOrEmpty(monthString)) {
      int year = calendar.get(Calendar.YEAR);
      if (Integer.parseInt(monthString) < (calendar.get(Calendar.MONTH) + 1))
        year++;
      cardExpiryYearField.setValue(Integer.toString(year));
    }
    else
      resetCardExpiry();
  }

  private void initUser() {
    initPlanList();

    // Enabled only when a plan is selected and it differs from the user's current plan.
    subscribeButton.setEnabled(planListField.getValue() != null && !planListField.getValue().toString().equals(userPlanId));
  }

  private void initCard() {
    // Listener is off while fields are filled here so these values do not trigger the switch from
    // stored card to new card.
    cardListener.setEnabled(false);

    // Looked up only for a licensed user with no cached card; a failure is logged and leaves card
    // null, so the form falls through to new-card entry.
    if (user.hasLicense() && card == null)
      try {
        card = ((Servlet) VaadinServlet.getCurrent()).getStripeService().getCard(user);
      }
      catch (Exception e) {
        logger.error("could not get card details for {} - {}", user.getName(), e.getMessage());
        e.printStackTrace();
      }

    // existing card
    if (card != null) {
      defaultCard = true;

      cardNameField.setValue(card.getName());

      cardNumberField.setValue(MASKED_NUMBER_PREFIX + card.getLast4());
      // A brand already ending in "card" is shown as it is; any other uses the "%s card" caption.
      if (!card.getBrand().toLowerCase().endsWith("card"))
        cardNumberField.setCaption(Localise.format("%s card", card.getBrand()));
      else
        cardNumberField.setCaption(card.getBrand());

      cardCvcField.setInputPrompt("");
      // The stored card needs no CVC; the listener makes it required again once the user starts a
      // new card.
      cardCvcField.setRequired(false);

      // Expiry selections are emptied while the stored card is shown; the listener fills them when
      // the user changes one.
      cardExpiryMonthField.setValue(null);
      cardExpiryYearField.setValue(null);
    }
    // new card
    else if (!user.hasProperty("testCardNumber")) {
      defaultCard = false;

      cardNameField.setValue(user.getFullName());

      cardNumberField.clear();

      cardCvcField.setInputPrompt(Localise.format("CVC"));
      cardCvcField.clear();

      resetCardExpiry();
    }
    else {
      // testing

      cardNameField.setValue("Dummy card");
      cardNameField.setReadOnly(true);
      
      cardNumberField.setValue(user.getProperty("testCardNumber"));
      cardNumberField.setReadOnly(true);

      cardCvcField.setValue("123");
      cardCvcField.setReadOnly(true);
      
      cardExpiryMonthField.select(Integer.toString(12));
      cardExpiryMonthField.setReadOnly(true);
      
      cardExpiryYearField.select(Integer.toString(2016));
      cardExpiryYearField.setReadOnly(true);
    }

    // Turned back on last so only later user edits reach the listener.
    cardListener.setEnabled(true);
  }

  private void clearCard() {
    // Test users keep their fixed read-only values.
    if (!user.hasProperty("testCardNumber")) {
      cardNameField.clear();
      cardNumberField.clear();
      cardCvcField.clear();
      resetCardExpiry();
    }
  }

  private void initPlanDetails() {
    // Each plan gets one hidden details panel, added at construction; initPlanList later decides
    // which plans appear in the combo.
    for (StripePlan plan : ((Servlet) VaadinServlet.getCurrent()).getStripeService().getPlans()) {
      PlanDetails details = new PlanDetails(plan);
      planDetails.put(plan.getId(), details);
      plansLayout.addComponent(details);
    }
  }

  private void initPlanList() {
    planListField.removeAllItems();

    userPlanId = user.getProperty("plan");

    for (PlanDetails details : planDetails.values()) {
      StripePlan plan = details.getPlan();
      String planId = plan.getId();

      // The user's current plan is always listed, marked retired when inactive; other plans are
      // listed only when active.
      if (planId.equals(userPlanId)) {
        planListField.addItem(planId);
        if (plan.isActive())
          planListField.setItemCaption(planId, Localise.format("%s - current plan", plan.getName()));
        else
          planListField.setItemCaption(planId, Localise.format("%s - current plan (retired)", plan.getName()));
      }
      else if (plan.isActive()) {
        planListField.addItem(planId);
        planListField.setItemCaption(planId, plan.getName());
      }
    }

    // Users without a plan get the first plan in planDetails order; setting the value fires the
    // selection listener, which shows that plan's panel.
    if (StringUtils.isNullOrEmpty(userPlanId) && !planDetails.isEmpty())
      planListField.setValue(planDetails.keySet().iterator().next());
    else
      planListField.setValue(userPlanId);
  }

  private void showPlanDetails(String planId) {
    for (PlanDetails details : planDetails.values()) {
      // Only the panel whose id matches the selection is shown, and the card panel is hidden after
      // any plan change.
      details.setVisible(details.getPlanId().equals(planId));
    }

    showCardDetails(false);
  }

  private void showCardDetails(boolean visible) {
    creditCardPanel.setVisible(visible);
    creditCardLayout.setVisible(visible);
  }

  @Override
  public void enter(ViewChangeListener.ViewChangeEvent event) {
    // Kept for the button handlers, which navigate after this method has returned.
    navigator = event.getNavigator();

    CommandConnection connection = (CommandConnection) getSession().getAttribute(CommandConnection.class);
    // Without a connection, or below without a refreshed user, the view navigates to the empty
    // view name.
    if (connection == null) {
      navigator.navigateTo("");
      return;
    }

    // refreshUser reloads the user and returns it; initUser then builds the plan list from its
    // "plan" property.
    user = connection.refreshUser();
    if (user == null) {
      navigator.navigateTo("");
      return;
    }

    initUser();
  }

  /**
   * One panel per plan listing features, trial days and monthly cost in two-column grids; it
   * starts hidden and the plan selection toggles it.
   */
  private class PlanDetails extends Panel {

    StripePlan plan;
    VerticalLayout content;
    GridLayout features;
    GridLayout trialPeriod;
    GridLayout cost;

    public PlanDetails(StripePlan plan) {
      this.plan = plan;

      content = new VerticalLayout();
      content.setMargin(true);
      content.addStyleName("plan-details");
      setContent(content);

      initFeatures();
      initTrialPeriod();
      initCost();

      setVisible(false);
    }

    public StripePlan getPlan() {
      return plan;
    }

    public String getPlanId() {
      return plan.getId();
    }

    @Override
    public void setVisible(boolean visible) {
      if (visible) {
        // Trial days are shown only to users with no current plan; this reads the outer user set
        // in enter, which only visible=true needs.
        trialPeriod.setVisible(StringUtils.isNullOrEmpty(user.getProperty("plan")));
      }
      super.setVisible(visible);
    }

    private void initFeatures() {
      features = createGrid();
      content.addComponent(features);

      for (StripePlan.Feature feature : plan.getFeatures()) {
        String name = feature.getDescription();
        Object value = feature.getValue();

        // Null feature values are logged and skipped; Boolean values are shown as yes/no text,
        // others through toString.
        if (value == null)
          logger.error("null value for feature {} in plan {} ({})", name, plan.getName(), plan.getId());
        else if (value instanceof Boolean)
          addRow(features, name, BooleanUtils.toYesNo((Boolean) value));
        else
          addRow(features, name, value.toString());
      }
    }

    private void initTrialPeriod() {
      trialPeriod = createGrid();
      content.addComponent(trialPeriod);

      addRow(trialPeriod, Localise.format("Trial days"), Integer.toString(plan.getTrialPeriodDays()));
    }

    private void setTrialPeriod(User user) {
      trialPeriod.setVisible(!user.hasProperty("plan"));
    }

    private void initCost() {
      cost = createGrid("plan-cost");
      content.addComponent(cost);

      String name = Localise.format("Monthly cost");
      double amount = plan.getAmount();
      // Any positive amount is captioned "Free for now"; zero or less is captioned "Free".
      if (amount > 0.0)
        addRow(cost, name, Localise.format("Free for now"));
      else
        addRow(cost, name, Localise.format("Free"));
    }

    /**
     * Adds a name label and a right-aligned value label; the two-column grid starts with one row
     * and grows a row for each pair.
     */
    private void addRow(GridLayout layout, String name, String value) {
      Label label = new Label(name);
      layout.addComponent(label);

      label = new Label(value);
      label.setSizeUndefined();
      layout.addComponent(label);

      layout.setComponentAlignment(label, Alignment.MIDDLE_RIGHT);
    }

    private GridLayout createGrid() {
      return createGrid(null);
    }

    private GridLayout createGrid(String styleName) {
      GridLayout layout = new GridLayout(2, 1);
      layout.setWidth(100.0f, Sizeable.Unit.PERCENTAGE);
      if (!StringUtils.isNullOrEmpty(styleName))
        layout.addStyleName(styleName);

      return layout;
    }

  }

  /**
   * Reacts to edits of any card field: while a stored card is shown, the first edit clears the
   * other fields and starts new-card entry; afterwards it keeps the expiry out of past months.
   */
  private class CardListener implements Property.ValueChangeListener {

    private boolean enabled = false;

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
      // The flag is cleared during handling because the clear() and setValue() calls below fire
      // this listener again; without it those calls would recurse.
      if (!enabled) return;
      enabled = false;

      Property property = event.getProperty();

      // any change to an existing (default) card starts entry of a new card
      if (defaultCard) {

        // clear the other details
        if (property != cardNumberField) cardNumberField.clear();
        // The CVC becomes required again for the new card.
        if (property != cardCvcField) {
          cardCvcField.clear();
          cardCvcField.setRequired(true);
        }

        // Changing one expiry part fills the other: a month change sets the year, a year change
        // sets the month, and any other field sets the default expiry.
        if (property == cardExpiryMonthField) resetCardExpiryYear();
        else if (property == cardExpiryYearField) resetCardExpiryMonth();
        else resetCardExpiry();

        cardCvcField.setInputPrompt(Localise.format("CVC"));

        defaultCard = false;
      }
      else if (property == cardExpiryMonthField) cardExpiryMonthChanged();
      else if (property == cardExpiryYearField) cardExpiryYearChanged();

      enabled = true;
    }

    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    /**
     * Moves the year on when the chosen month has passed in the current year, e.g. month 2 with
     * the current month 5 and this year selected becomes next year. Assumes both combos hold a
     * value.
     */
    private void cardExpiryMonthChanged() {
      int month = Integer.parseInt((String) cardExpiryMonthField.getValue());
      int year = Integer.parseInt((String) cardExpiryYearField.getValue());
      if ((year == calendar.get(Calendar.YEAR)) && (month < (calendar.get(Calendar.MONTH) + 1)))
        cardExpiryYearField.setValue(Integer.toString(calendar.get(Calendar.YEAR) + 1));
    }

    /**
     * When the year is set to the current one with a past month, the month is moved up to the
     * current month instead.
     */
    private void cardExpiryYearChanged() {
      int month = Integer.parseInt((String) cardExpiryMonthField.getValue());
      int year = Integer.parseInt((String) cardExpiryYearField.getValue());
      if ((year == calendar.get(Calendar.YEAR)) && (month < (calendar.get(Calendar.MONTH) + 1)))
        cardExpiryMonthField.setValue(Integer.toString(calendar.get(Calendar.MONTH) + 1));
    }

  }

  /**
   * Checks a new card's number and sets the field caption to the detected type; skipped while the
   * stored card is shown or the card panel is hidden.
   */
  private class CardNumberValidator implements Validator {
    @Override
    public void validate(Object value) throws Validator.InvalidValueException {
      String number = (String) value;

      // an existing (default) card is not validated
      if (defaultCard) {
      }
      else if (creditCardPanel.isVisible()) {
        if (!CardUtils.isNumber(number)) {
          cardNumberField.setCaption(Localise.format("Card"));
          throw new Validator.InvalidValueException(Localise.format("Invalid card number"));
        }

        CardUtils.Type type = CardUtils.getCardType(number);
        if (type == CardUtils.Type.UNKNOWN) {

          cardNumberField.setCaption(Localise.format("Card"));

          throw new Validator.InvalidValueException(
              Localise.format("Unknown card. Do you have a Visa, MasterCard or American Express card?"));
        }

        // Only Visa, MasterCard and American Express pass; MasterCard's caption is its name alone,
        // the other two get the "%s card" form, and any other type resets the caption and is
        // rejected with a message naming the accepted ones.
        switch (type) {
        case VISA:
        case MASTERCARD:
        case AMEX:
          if (type != CardUtils.Type.MASTERCARD)
            cardNumberField.setCaption(Localise.format("%s card", type.getName()));
          else
            cardNumberField.setCaption(type.getName());
          break;
        default:
          cardNumberField.setCaption(Localise.format("Card"));
          throw new InvalidValueException(Localise.format(
            "Sorry we do not accept %s. Do you have a %s, %s or %s card?", type.getName(), CardUtils.Type.VISA.getName(),
            CardUtils.Type.MASTERCARD.getName(), CardUtils.Type.AMEX.getName()));
        }
      }
    }
  }

  private class CardCvcValidator implements Validator {
    @Override
    public void validate(Object value) throws Validator.InvalidValueException {
      // an existing (default) card is not validated
      if (defaultCard) {
      }
      else if (creditCardPanel.isVisible()) {
        // Accepts three or four digits only, e.g. "123" or "1234"; "12" or "12a" fail.
        if (!((String) value).matches("^[0-9]{3,4}$"))
          throw new Validator.InvalidValueException(Localise.format("Invalid CVC number"));
      }
    }
  }

}
