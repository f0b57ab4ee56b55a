package J0

/** A callback posted to a Handler. */
interface m_2 : Runnable
