package mob.exchange.tech.conn.ui.fragments

//Ориентация
enum class ScreenOrientation {
    /**
     * Full sensor rotation, limited by the user's rotation lock.
     */
    USER, // В этом случае экран будет автоматически живой поворачиваться согласно сенсору гироскопа и ограничениям пользователя на ротацию
    PORTRAIT, // Портрет
    HORIZONTAL //Ландшафт
}
