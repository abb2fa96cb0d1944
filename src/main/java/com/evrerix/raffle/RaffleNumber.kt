package com.evrerix.raffle

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * Representa un número del sorteo.
 * 
 * Almacena cada número generado con su timestamp y si es un número de prueba.
 * 
 * @param number El número generado
 * @param timestamp Fecha y hora de generación
 * @param isTest True si es un número de prueba
 */
data class RaffleNumber(
    val number: Int,
    val timestamp: LocalDateTime = LocalDateTime.now(),
    val isTest: Boolean = false
) {
    /**
     * Formatea el número con ceros a la izquierda según la cantidad de rodillos.
     * Ejemplo: con 4 rodillos, 5 se convierte en "0005"
     * 
     * @param reelCount Cantidad de rodillos
     * @return String formateado con ceros a la izquierda
     */
    fun formatDisplay(reelCount: Int): String {
        // padStart never truncates, so with 2 reels the number 123 stays "123".
        return number.toString().padStart(reelCount, '0')
    }
    
    /**
     * Obtiene la hora de generación en formato HH:mm:ss
     */
    fun getFormattedTime(): String {
        // HH is the 24-hour clock, so 2:05:09 PM formats as "14:05:09", with no date part.
        return timestamp.format(DateTimeFormatter.ofPattern("HH:mm:ss"))
    }
}
