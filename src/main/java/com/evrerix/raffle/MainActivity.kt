package com.evrerix.raffle

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.evrerix.raffle.ui.theme.RaffleTheme

/**
 * Actividad principal de la aplicación de sorteo.
 * 
 * Esta es la actividad de entrada que:
 * - Inicializa el sistema de efectos de sonido
 * - Configura la navegación entre pantallas (sorteo y ajustes)
 * - Aplica el tema de la aplicación
 */
class MainActivity : ComponentActivity() {
    
    // Gestor de efectos de sonido para toda la aplicación
    private var soundManager: SoundManager? = null
    
    /**
     * Punto de entrada cuando se crea la actividad.
     * Inicializa los componentes principales y configura la UI.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Inicializar el gestor de sonidos
        soundManager = SoundManager(this)
        
        // Configurar la interfaz de usuario con Compose
        setContent {
            RaffleTheme {
                val navController = rememberNavController()
                // Called outside the NavHost destinations, so the view model is scoped to the
                // activity: both routes share one engine, and it survives configuration changes.
                val engine: RaffleDrawEngine = viewModel()
                
                // Configurar el gestor de sonidos en el motor al iniciar
                LaunchedEffect(Unit) {
                    // Keyed on Unit, so it runs once per new composition. After a configuration
                    // change, the recreated activity has a fresh SoundManager, and this hands it
                    // to the engine that survived.
                    soundManager?.let { manager ->
                        engine.setSoundManager(manager)
                    }
                }
                
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    // Navegación entre las dos pantallas: sorteo y ajustes
                    NavHost(
                        navController = navController,
                        startDestination = "raffle"
                    ) {
                        // Pantalla principal donde ocurre el sorteo
                        composable("raffle") {
                            RaffleScreen(
                                engine = engine,
                                onNavigateToSettings = {
                                    navController.navigate("settings")
                                }
                            )
                        }
                        
                        // Pantalla de configuración
                        composable("settings") {
                            // This is the same engine instance as the raffle route, so settings
                            // changed here are read there, and popping the back stack returns to
                            // "raffle".
                            SettingsScreen(
                                engine = engine,
                                onBack = { navController.popBackStack() }
                            )
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Se llama cuando la actividad se destruye.
     * Libera los recursos del SoundManager.
     */
    override fun onDestroy() {
        super.onDestroy()
        // This runs on every destroy, including rotation, so each activity instance frees only the
        // manager it created itself.
        soundManager?.release()
    }
}
