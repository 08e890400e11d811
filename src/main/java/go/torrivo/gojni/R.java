package go.torrivo.gojni;

public final class R {
    private R() {}
}
