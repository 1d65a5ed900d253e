// Stand-in for the Paystack SDK (billing): what to charge to which card.
package co.paystack.android.model;

public class Charge {
    private Card card;
    private int amount;
    private String email;
    private String currency;
    private String reference;

    public Card getCard() { return card; }

    public void setCard(Card card) { this.card = card; }

    public int getAmount() { return amount; }

    public void setAmount(int amount) { this.amount = amount; }

    public String getEmail() { return email; }

    public void setEmail(String email) { this.email = email; }

    public String getCurrency() { return currency; }

    public void setCurrency(String currency) { this.currency = currency; }

    public String getReference() { return reference; }

    public void setReference(String reference) { this.reference = reference; }
}
