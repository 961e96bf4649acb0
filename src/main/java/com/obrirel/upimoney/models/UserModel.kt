package com.obrirel.upimoney.models

/** The signed-in user, read by Gson from the "userModel" preference. */
class UserModel(var cus_id: String = "")
