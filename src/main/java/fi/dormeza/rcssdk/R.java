package fi.dormeza.rcssdk;

public final class R {
}
