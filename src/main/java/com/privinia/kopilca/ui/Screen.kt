package com.privinia.kopilca.ui
